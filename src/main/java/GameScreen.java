/*
 * Runs the playing screen of a side-scrolling platform game on the World's actor layers: 0 holds
 * terrain pieces (doors, spikes, conveyors, platforms), 2 items, 3 the hero, 5 enemies, 6 shots, 8
 * afterimages and 9 sprite effects. enter() reads save store 1, builds the stage and loads the
 * image packs. After that, update() advances one subState per frame and paint() draws the same
 * subState. In normal play, updatePlaying runs effects, afterimages, items, terrain, heroes, shots
 * and enemies in a fixed order, then moves the camera and spawns map entries when the camera's
 * center tile changes. Hero moves go through setActorState, enemy moves through rows of
 * actionTable, and every hit goes through hitLayer, which runs the target's own update at once.
 * Fields such as conveyorGravity, energy, budget and the collected, door, life and sword bitmasks
 * are shared by these paths, and saveProgress writes the masks back whenever a stage is left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen. It owns the stage, the 32-pixel HUD strip, the hero, the item list menu,
 * dialogs, cutscenes and every enemy, item, shot and effect rule. update() and paint() both switch
 * on GameCanvas.subState, and paint assumes update has already run for the same state. Positions use
 * fixed point with 6 fractional bits, so x << 6 turns pixels into fixed units and >> 6 turns them
 * back.
 */
public final class GameScreen implements GameState, Timing {
    /**
     * Sequences of direction indices (as produced by flagToIndex) that Assets.matchesSequence
     * compares with the recent input log. stepWalk starts action 6 when entry 5, two index-3
     * inputs in a row, matches.
     */
    public byte[][] inputSequences = {{2, 2, 5}, {2, 2, 3}, {2, 2, 4}, {2, 2, 2}, {2, 2, 1}, {3, 3}};
    /**
     * Holds the map, the actor templates and the actor layers; every update and spawn method here
     * goes through it.
     */
    public World stage;
    /**
     * A 32-pixel-high copy of the HUD strip. drawTopBar paints the fixed frame into it once,
     * drawHudOverlays repaints only the parts that redrawFlags asks for, and the whole image is
     * then copied to the screen each frame.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private ImageList hudSprites;
    private ImageList countdownDigits;
    private ImageList lightDigits;
    private ImageList arrowSprites;
    /**
     * loadStage and the list menu set all bits (31) so the whole strip repaints. drawHudOverlays
     * clears the field to 0 after every paint, so a part is redrawn only on frames that request
     * it.
     */
    private int redrawFlags = 0;
    /**
     * Viewport below the HUD. saveProgress and releaseStage set it to null, and loadStage or
     * restoreCamera rebuild it, so code that runs in between must not use it; drawMagma checks for
     * null.
     */
    public Camera camera;
    /**
     * Half the camera width in tiles plus 3 (cameraTileY is the same for height). loadStage sets
     * both, and they size the spawn window, the off-screen test in isOffScreen and the wider cull
     * box for terrain.
     */
    public int cameraTileX;
    public int cameraTileY;
    /**
     * Tile under the camera center on the last frame. updatePlaying spawns new map entries only
     * when this changes, so entries are not scanned every frame.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Index of the current map. checkStageExit moves it up or down. drawHudOverlays uses it as the
     * bit number in openedDoors, applyTypeStats uses it to pick health columns, and the cutscene
     * uses it as the key index.
     */
    public byte stageLevel;
    /**
     * Highest level reached. saveProgress sets it to 10 when a run wraps, and applyTypeStats then
     * doubles every enemy's health.
     */
    public byte maxLevel;
    /**
     * The actor from placeHeroAtDoor. updateHeroes updates every layer-3 actor, but the HUD, loot
     * drops, camera and stage-exit code read only this one.
     */
    public Actor hero;
    /**
     * True when the hero left the previous stage with x beyond 100 pixels. placeHeroAtDoor then
     * puts him at a door on the left side of the new map, and otherwise at a door on the right
     * side.
     */
    public boolean exitedRight;
    private Image menuLeftImage;
    private Image menuRightImage;
    /**
     * Frames a vertical level waits (80 from setupScroll) before updatePlaying starts raising
     * scrollFloor by one pixel per frame.
     */
    public int scrollDelay;
    public ImageList magmaFrames;
    /**
     * Number of magma images drawn side by side: mapWidth / 48 + 1, for example 17 for a 768-pixel
     * map. spawnEnemy also copies it into type 35's timer.
     */
    private int magmaRepeat;
    /**
     * Health and lives taken from the hero just before a stage change. enterStage copies them onto
     * the new hero, because loadStage creates a fresh actor.
     */
    public byte savedHealth;
    public byte savedLives;
    private int[] shotDamage;
    /**
     * Rows of {enemy type, health in column 1, health in column 2}. applyTypeStats picks the
     * column from param or stageLevel.
     */
    public byte[][] typeTable;
    public ImageList panelSprites;
    private ImageList arrowIcons;
    private ImageList slotIcons;
    private ImageList tileSprites;
    /**
     * A single MessageBox shared by several screens. loadListAssets and showDialog build a
     * dialog-sized one, and updateListMenu replaces it with a larger box for item descriptions, so
     * each screen must rebuild it before use.
     */
    public MessageBox textBox;
    /**
     * Open/close counter of the item list. updateListMenu raises it by 1 per frame while opening
     * and lowers it while closing. The draw helpers compare it with their own base values, so
     * parts of the panel appear in stages.
     */
    private int menuState;
    /**
     * Screen anchor of the list menu: horizontal center of the camera, and 43 pixels below its top
     * edge for menuBaseY.
     */
    private int menuCenterX;
    private int menuBaseY;
    /**
     * Top-left corner of the description text box, centered under the item strip.
     */
    private int listY;
    private int listX;
    /**
     * Width of one slot image. Slots are spaced itemWidth + itemGap apart.
     */
    private int itemWidth;
    /**
     * Index of the leftmost fully shown slot, from computeFirstVisible.
     */
    private int firstVisible;
    private int visibleCount;
    /**
     * Screen x of slot 0. It is eased toward targetScrollX, and slot i is drawn at scrollX + i *
     * (itemWidth + itemGap).
     */
    private int scrollX;
    private int itemGap;
    /**
     * Item under the cursor, kept between 0 and itemBits.length - 1. Dialog exits can preset it
     * before opening the list.
     */
    private int selectedIndex;
    public String[] labels;
    /**
     * Item i is collected when bit itemBits[i] (1 << i) is set in collectedMask.
     */
    private int[] itemBits;
    /**
     * Number of slots in view (3). It is also visibleCount and the divisor for the slot spacing.
     */
    private int columns;
    /**
     * Width of the slot strip inside the text box, from which itemGap is derived.
     */
    private int listWidthPx;
    /**
     * True while the list menu grows. Setting it to false makes updateListMenu count menuState
     * back down and finally close.
     */
    private boolean listOpening;
    private int targetScrollX;
    /**
     * Top of the menu arrows. drawMenuButtons sets it and updateListMenu uses it for touch hit
     * tests, so the arrows must be drawn before their touch areas are valid.
     */
    public int arrowY;
    private Image hintImage;
    /**
     * Speeds and impulses in fixed units. Negative vy moves up, so jumpImpulse, dropImpulse,
     * fallImpulse and hitImpulse all launch upward with different strengths.
     */
    public static final int walkSpeed = Fixed.toFixed(5);
    public static final int runSpeed = Fixed.toFixed(15);
    public static final int chargedDashSpeed = Fixed.toFixed(10);
    public static final int dragSpeed = walkSpeed;
    public static final int dashSpeed = Fixed.toFixed(15);
    public static final int kickSpeed = Fixed.toFixed(14);
    public static final int kickHeight = Fixed.toFixed(8);
    public static final int jumpImpulse = -Fixed.toFixed(15);
    public static final int dropImpulse = -Fixed.toFixed(18);
    public static final int fallImpulse = -Fixed.toFixed(12);
    public static final int hitImpulse = -Fixed.toFixed(8);
    /**
     * Action budget per ground contact. Actions 12, 13 and 17 spend from it, and setActorState
     * refills it to budgetMax on actions 0, 1, 6, 7, 11, 14 and 20.
     */
    public byte budgetMax;
    public byte budget;
    /**
     * Set by checkHitWindow when a charged dash (state 19) lands a hit. The state-19 branch then
     * bounces the hero back with action 10 and clears it.
     */
    public boolean kicked;
    /**
     * When true, stepAirborne and stepWalk's slide keep the current horizontal speed instead of
     * taking it from the input direction.
     */
    public boolean keepSpeed;
    /**
     * Attack tables indexed by the attack row in stats[6] that setActorState picks: stun frames,
     * damage, and push in pixels along x and y.
     */
    public byte[] attackStun;
    public byte[] attackDamage;
    public int[] attackPushX;
    public int[] attackPushY;
    /**
     * Charge level from 0 to 10, raised and drained by changeEnergy. Above 3 it enables the
     * charged actions and adds to the speed of actions 17 and 19.
     */
    private int energy;
    /**
     * Bit i is set when power item i has been collected. isActionUnlocked maps actions 12 to 21 to
     * bits 0 to 9, anyPowerCollected checks bits 4 to 7, and isEntryAvailable stops collected
     * items from spawning again.
     */
    public int collectedMask;
    /**
     * Respawn point in fixed units. rememberDrop writes it while the hero is on solid ground, and
     * resetToDrop moves the hero back to it.
     */
    public int lastDropX;
    public int lastDropY;
    /**
     * Bit per life item already taken (type 36). isEntryAvailable reads it so a life item appears
     * only once.
     */
    public int usedMask;
    /**
     * Bit per door key picked up. updateDoor opens a door whose param bit is set here, and the HUD
     * shows the bit for the current stageLevel.
     */
    public int openedDoors;
    /**
     * Health added by vial variants 0, 1 and 2. healFromVial caps the total at 20.
     */
    private byte[] healthBonus;
    /**
     * Upward launch used in actionTable rows 10 and 11 for the hopper and the kicker.
     */
    public static final int hopImpulse = -Fixed.toFixed(6);
    /**
     * Flyer animation frame saved when its wind-up ends, so the reverse play in state 9 starts
     * from the same pose.
     */
    private byte savedFrame;
    /**
     * Push, stun and extras slot used for shots that hit the hero, shared by all shot types.
     */
    private static int shotPushX = 5;
    private static int shotPushY = -5;
    private static int shotStun = 2;
    private static int damageSlot = 0;
    /**
     * Speed of type-26 shots. updateFlyStep also uses it as the reversed speed at which such a
     * shot ends.
     */
    private static int fastSpeed = 1152;
    /**
     * Bit per sword taken (type 31 items). It is saved in store 1, and the ending clears bits 0
     * and 2 before saving.
     */
    private int swordMask;
    /**
     * Shared sine phase and current sideways offset for floating items, advanced once per item
     * update.
     */
    private int swayPhase;
    private int swayOffset;
    /**
     * Index into dialogLines where each dialog starts. Swords use entry param, the boss scene uses
     * entries 1 and 3, and power item i uses entry i + 4.
     */
    public byte[] dialogStarts;
    /**
     * Pixels per frame for a moving platform, indexed by its facing 0 to 3: down, right, up, left
     * along the y and x axes.
     */
    public int[][] pathOffsets;
    /**
     * Extra gravity from a conveyor under the hero, reset to 0 at the start of each terrain pass.
     */
    public int conveyorGravity;
    /**
     * Frames played on this stage since enterStage. setupActor uses it to phase conveyor and
     * type-32 animations.
     */
    public int tickCount;
    /**
     * Left x of the bottom-right touch button that closes the list menu; drawHintText draws its
     * hint there.
     */
    public int menuButtonX;
    /**
     * Frames spent in the boss scene, checked against 400 before the closing dialog.
     */
    private int waitTimer;
    /**
     * Cutscene id and its frame counter. updateTrialEnd also counts dialogStep.
     */
    private byte dialogId;
    private int dialogStep;
    /**
     * Dialog script. The first character of each line marks the speaker ('L', 'B' or another) and
     * the rest is the text. A line starting with '@' ends a dialog, and its index picks what
     * happens next in update().
     */
    private String[] dialogLines;
    /**
     * Current width of the dialog frame in 16-pixel tiles. It grows and shrinks by 3 per frame,
     * and the box is 3 rows (rowCount) high.
     */
    private int dialogColumns;
    private int rowCount;
    private int dialogX;
    private int dialogY;
    private static final int maxDialogColumns = GameCanvas.viewWidth / 16;
    /**
     * 0 while the frame opens, 1 while text types, 2 while the frame closes.
     */
    private int dialogPhase;
    public ImageList dialogPortraitsList;
    /**
     * Line of dialogLines now shown. When the dialog ends it holds the '@' line's index.
     */
    public int dialogIndex;
    /**
     * True on levels 4 and 9, where rising magma at scrollFloor kills the hero and enemies and
     * limits the camera.
     */
    public boolean verticalScroll;
    /**
     * World y in pixels of the magma surface. It starts 16 above the map bottom, rises after
     * scrollDelay, and is reset below the hero after a respawn.
     */
    public int scrollFloor;
    /**
     * Random value 0 to 9 set by a kind-5 spark effect. In the boss scene the hero can jump only
     * when the key bit 1 << sparkIndex is pressed.
     */
    public int sparkIndex;
    /**
     * Screen x of the two soft-key touch buttons at the bottom corners.
     */
    public int rightButtonX;
    public int leftButtonX;
    /**
     * Camera center saved by releaseStage so restoreCamera can return to it after the pause menu.
     */
    public int savedCamX;
    public int savedCamY;
    /**
     * Frames shown in subState 4. It is a byte, and updateStageClear ends by 41 frames.
     */
    public byte stageClearTicks;
    /**
     * Frame counter driving the ending timeline in updateEnding and the layout in drawEnding.
     */
    public int endingStep;
    public MessageBox endingTextBox;
    public String[] endingLines;
    /**
     * Pixels the magma image has sunk during a respawn wait (hero state 27).
     */
    private int magmaSinkOffset;
    /**
     * Screen position of world point (0, 0), set each frame, so effect coordinates in world pixels
     * can be drawn directly.
     */
    private static int effectOriginX;
    private static int effectOriginY;
    /**
     * Queue of line effects, each {kind, frames left, coordinates...}. addEffect appends, and
     * drawEffects draws and ages them once per paint.
     */
    private static int[][] effects = new int[0][];
    private static int[] effectColors = {-1};
    public static byte[] starOrder;
    public static byte[][][] starPoints;
    /**
     * Per-enemy rows used by applyActionTable, one table per enemy type.
     */
    public int[][][] actionTable;

    static {
        // drawEffects connects starOrder[j] to starOrder[j + 1], wrapping at 10, so ten segments
        // join the five points of one starPoints entry.
        starOrder = new byte[]{0, 1, 2, 3, 4, 0, 2, 4, 1, 3};

        // Four shrinking five-point outlines. drawEffects uses starPoints[4 - framesLeft], so a
        // kind-2 effect added with 4 frames draws entry 0 first and entry 3 last.
        starPoints = new byte[][][]{
                new byte[][]{{-10, 0}, {-3, 9}, {8, 6}, {8, -6}, {-3, -9}},
                new byte[][]{{-8, 0}, {-2, 8}, {6, 5}, {6, -5}, {-2, -7}},
                new byte[][]{{-5, 0}, {-1, 5}, {4, 3}, {4, -3}, {-1, -5}},
                new byte[][]{{-2, 0}, {-1, 2}, {2, 1}, {2, -1}, {-1, -2}}};
    }

    // 按键位转换成方向编号，左右随朝向互换
    private static int flagToIndex(int key, int facing) {
        // Two key codes share most cases, so either code gives the same index. An input matching
        // no case, including several bits at once, gives 0. For example, facing 2 and key 16 gives
        // 4, while facing 6 and the same key gives 3.
        boolean facingRight = facing == 2;
        switch (key) {
            case 4:
            case 4096:
                return 1;
            case 16:
            case 16384:
                return facingRight ? 4 : 3;
            case 32:
                return 5;
            case 64:
            case 32768:
                return facingRight ? 3 : 4;
            case 256:
            case 8192:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Fills tables and defaults only. Nothing is loaded until enter() runs in subState 0.
     */
    public GameScreen() {
        // Shot damage per enemy variant, indexed by stats[6] from applyTypeStats. For example,
        // index 7 deals 5.
        shotDamage = new int[]{2, 3, 2, 3, 5, 5, 4, 5, 3, 0, 2, 4, 0, 0};
        // For example, type 22 sits in row 1, with health 3 in column 1 and 5 in column 2.
        typeTable = new byte[][]{{2, 5, 6}, {22, 3, 5}, {20, 2, 2}, {25, 5, 9}, {4, 6}, {23, 6}, {19, 3}, {27, 3},
                {29, 3}, {30, 2}};
        menuCenterX = 0;
        labels = new String[0];
        // Budget starts full at 13, enough for action 13 or for action 12 with 1 left over.
        budgetMax = 13;
        budget = budgetMax;
        keepSpeed = false;
        // Index = stats[6]. A charged dash sets row 19: stun 3, damage 10, push 8 pixels back and
        // 4 up. The kick (action 21) uses row 20: stun 3, damage 1, push 5 and 8 up.
        attackStun = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 0, 0, 3, 3, 3, 2, 2, 4, 5, 3, 3};
        attackDamage = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 1, 3, 1, 1, 10, 1};
        attackPushX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 5, 5, 2, 5, 5, 2, 15, 8, 5};
        attackPushY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, -6, -7, 0, 0, -10, -5, -5, -8, -8, -20, -10, -4, -8};
        collectedMask = 0;
        usedMask = 0;
        openedDoors = 0;
        // Vial variants 0 to 2 heal 3, 10 and 20, always capped at 20.
        healthBonus = new byte[]{3, 10, 20};
        swordMask = 0;
        // For example, power item 0 opens dialogStarts[4] = 23, and sword 1 opens dialogStarts[1]
        // = 7.
        dialogStarts = new byte[]{0, 7, 10, 16, 23, 27, 29, 31, 33, 35, 37, 39, 41, 43, 45, 49, 53, 56, 60, 62, 65, 69,
                75};
        // Entry = facing of a type-17 platform; each step is 4 pixels per frame.
        pathOffsets = new int[][]{{0, 4}, {4, 0}, {0, -4}, {-4, 0}};
        conveyorGravity = 0;
        // Touch buttons are 20 pixels wide and sit on the view edges.
        menuButtonX = GameCanvas.offsetX + (GameCanvas.viewWidth - 20);
        dialogLines = new String[0];
        dialogColumns = 2;
        rowCount = 3;
        // With rowCount 3 the dialog frame covers the bottom 48 pixels of the view.
        dialogY = GameCanvas.viewHeight - 16 * rowCount;
        rightButtonX = GameCanvas.offsetX + (GameCanvas.viewWidth - 22);
        leftButtonX = GameCanvas.offsetX + 0;
        endingLines = new String[0];
        // 每种敌人的动作表：{状态, 横速, 纵速, 计时, 动画}，-1 表示保持原值
        actionTable = new int[][][]{
                {{0, 0, 0, -1, 0}, {1, 320, 0, -1, 1}, {2, -1, -1, -1, 2}, {3, -1, -1, -1, 3}, {5, -192, 832, 0, 5},
                        {6, -1, -1, 15, 6}, {8, 384, -1, 15, 1}, {9, 0, 0, 15, 0}, {7, 0, 0, 10, 7},
                        {10, 0, 0, 10, 0}},
                {{1, 320, 0, 25, 1}, {3, -1, -1, -1, 2}, {8, 0, -128, 10, 0}, {6, 960, -1, 8, 3}},
                {{0, 160, 0, 40, 0}, {6, -1, -1, 5, 1}, {7, 0, 0, 3, 2}},
                {{1, 320, 0, -1, 0}, {3, -1, -1, -1, 0}},
                {{0, 0, 0, 15, 0}, {6, 0, 0, 0, 0}},
                {{0, 0, 0, 0, 0}, {6, 0, 0, 5, 2}, {8, 0, 0, 5, 1}},
                {{0, 0, 0, 15, 0}, {8, 0, 0, 15, 1}, {9, 0, 0, 0, 1}, {10, 0, 0, 15, 2}},
                {{0, 0, 0, 5, 0}, {1, 160, 0, 5, 1}, {8, 0, 0, 0, 2}, {6, 0, 0, 0, 3}, {7, 160, 0, 10, 1},
                        {5, 0, 0, 35, 4}},
                {{0, 0, 0, 5, 0}, {8, 0, 0, 20, 3}, {9, -160, 0, 5, 4}, {6, 0, 0, 0, 2}, {10, 0, 0, 10, 1},
                        {3, -1, -1, -1, 5}, {7, 0, 0, 15, 5}},
                {{0, 160, 0, 15, 0}, {8, 0, 0, 15, 1}, {9, 0, 0, 35, 1}, {10, 0, 0, 15, 2}},
                {{0, 0, 0, 0, 0}, {2, 320, hopImpulse, 0, 2}, {3, -1, -1, -1, 1}, {7, 0, 0, 10, 0}},
                {{0, 0, 0, 0, 0}, {8, 320, hopImpulse, 0, 0}, {9, -1, -1, -1, 1}, {10, 0, 0, 10, 2}}};
    }

    /**
     * Loads the 42 HUD images from playing.pak, paints the fixed HUD into backBuffer, and keeps
     * only the images later frames need.
     */
    private void loadGameAssets() {
        Assets.openPack("/playing.pak");
        ImageList images = new ImageList();

        for (int i = 0; i < 42; ++i) {
            images.add(Assets.loadImage(i));
        }

        Assets.closePack();
        // The strip is as wide as the view and 32 pixels high, matching the 32-pixel offset
        // loadStage gives the camera.
        this.backBuffer = Assets.createImage(GameCanvas.viewWidth, 32);
        this.backGraphics = this.backBuffer.getGraphics();
        drawTopBar(this.backGraphics, images);
        // hudSprites has its own indices: 0 filled health cell, 1 energy marker, 2 and 5 door
        // icons, 3 empty health cell, 6 portrait. drawHudOverlays and drawEnergyMarkers rely on
        // this order.
        this.hudSprites = new ImageList();
        this.hudSprites.add(images.images[38]);
        this.hudSprites.add(images.images[39]);
        this.hudSprites.add(images.images[41]);
        this.hudSprites.add(images.images[32]);
        this.hudSprites.add(images.images[35]);
        this.hudSprites.add(images.images[37]);
        this.hudSprites.add(images.images[30]);
        this.countdownDigits = new ImageList();
        this.lightDigits = new ImageList();

        // The loop runs 13 times, so countdownDigits takes images 0 to 12 and lightDigits images
        // 12 to 24.
        for (int i = 0; i <= 12; ++i) {
            this.countdownDigits.add(images.images[i + 0]);
            this.lightDigits.add(images.images[i + 12]);
        }

        // Left and right halves of the banner that drawStageClear slides in from the screen edges.
        this.arrowSprites = new ImageList();
        this.arrowSprites.add(images.images[24]);
        this.arrowSprites.add(images.images[25]);
    }

    //游戏顶部栏的绘制
    private static void drawTopBar(Graphics g, ImageList images) {
        // Uses only pack images passed in by loadGameAssets, drawn at fixed pixel positions inside
        // the 32-pixel strip.
        int barWidth = GameCanvas.viewWidth;
        int tileWidth = images.images[40].getWidth();

        // Tile 40 fills the background. The row step uses the tile width, so two rows cover 2 *
        // tileWidth pixels.
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < barWidth / tileWidth; ++col) {
                Assets.drawImage(g, images.images[40], 0 + tileWidth * col, 0 + tileWidth * row, 0);
            }
        }

        // Top edge 28 and bottom edge 27 are stamped at every pixel between the two end caps (26
        // and 29).
        int left = 0 + images.images[26].getWidth();
        int right = 0 + barWidth - images.images[29].getWidth();

        for (int x = left; x < right; ++x) {
            Assets.drawImage(g, images.images[28], x, 0, 0);
            Assets.drawImage(g, images.images[27], x, 32 - images.images[27].getHeight(), 0);
        }

        Assets.drawImage(g, images.images[26], 0, 0, 0);
        Assets.drawImage(g, images.images[29], right, 0, 0);
        Assets.drawImage(g, images.images[30], 10, 3, 0);
        int capWidth = images.images[31].getWidth();
        // Health gauge frame: a cap at x 69, 40 one-pixel pieces, then the closing cap.
        // drawHudOverlays fills it with 20 two-pixel cells from x 85.
        Assets.drawImage(g, images.images[31], 69, 4, 0);

        for (int i = 0; i < 40; ++i) {
            Assets.drawImage(g, images.images[32], 69 + capWidth + i, 4, 0);
        }

        Assets.drawImage(g, images.images[33], 109 + capWidth, 4, 0);
        int doorWidth = images.images[37].getWidth();
        Assets.drawImage(g, images.images[37], 0 + barWidth - doorWidth - 8, 4, 0);
        int startWidth = images.images[34].getWidth();
        // Energy gauge frame at y 17 to 18: a start piece, 10 cells and an end cap.
        // drawEnergyMarkers draws its markers over it.
        Assets.drawImage(g, images.images[34], 68, 17, 0);
        int cellWidth = images.images[35].getWidth();

        for (int i = 0; i < 10; ++i) {
            Assets.drawImage(g, images.images[35], 68 + startWidth + i * cellWidth, 18, 0);
        }

        Assets.drawImage(g, images.images[36], 68 + startWidth + 10 * cellWidth, 18, 0);
    }

    // 按 redrawFlags 重画顶部栏：4 血条，16 门标志，2 头像和命数
    private void drawHudOverlays(Graphics g) {
        if (Assets.hasFlag(this.redrawFlags, 4)) {
            // Health is at most 20, so filled equals stats[4]: health 13 fills cells 0 to 12, and
            // a negative health fills none. Filled cells are drawn at y 6 and empty ones at y 4.
            int filled = 20 * hero.stats[4] / 20;

            for (int i = 0; i < 20; ++i) {
                if (i < filled) {
                    Assets.drawImage(this.backGraphics, this.hudSprites.images[0], 85 + i * 2, 6, 0);
                } else {
                    Assets.drawImage(this.backGraphics, this.hudSprites.images[3], 85 + i * 2, 4, 0);
                }
            }
        }

        if (Assets.hasFlag(this.redrawFlags, 16)) {
            // The door icon shows whether the key for this stage (bit stageLevel of openedDoors)
            // has been taken.
            if (Assets.hasFlag(this.openedDoors, 1 << this.stageLevel)) {
                Assets.drawImage(this.backGraphics, this.hudSprites.images[2], this.camera.width - 24 - 8 + 9, 9, 0);
            } else {
                Assets.drawImage(this.backGraphics, this.hudSprites.images[5], this.camera.width - 24 - 8, 3, 0);
            }
        }

        if (Assets.hasFlag(this.redrawFlags, 2)) {
            System.out.println("\u91cd\u753b\u5927\u5934");
            Assets.drawImage(this.backGraphics, this.hudSprites.images[6], 10, 3, 0);
            // Lives in stats[9] are drawn as text with the countdown digit images, starting at
            // character '0'.
            Assets.drawNumber(this.backGraphics, this.countdownDigits, '0', 1, String.valueOf(hero.stats[9]), 53, 8);
        }

        // Requests are consumed here, so a part is repainted once per request, while the buffer
        // itself is copied every frame.
        redrawFlags = 0;
        Assets.drawImage(g, this.backBuffer, GameCanvas.offsetX, GameCanvas.offsetY, 0);
    }

    private void drawEnergyMarkers(Graphics g) {
        // Markers appear only after one of the powers in bits 4 to 7 has been collected, and only
        // above a charge of 3.
        if (!this.anyPowerCollected()) {
            return;
        }

        if (energy > 3) {
            // The loop includes energy itself, so energy 10 draws 11 markers, 3 pixels apart from
            // x 81.
            for (int i = 0; i <= energy; ++i) {
                Assets.drawImage(g, this.hudSprites.images[1], GameCanvas.offsetX + 68 + 13 + i * 3,
                        GameCanvas.offsetY + 20, 0);
            }
        }
    }

    private boolean anyPowerCollected() {
        // The shift reads 1 << (4 + i), because + binds tighter than <<, so bits 4 to 7 are
        // tested.
        for (int i = 0; i < 4; ++i) {
            if (Assets.hasFlag(this.collectedMask, 1 << 4 + i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns early while a GameCanvas menu is open, so coming back from the pause menu does not
     * reload the game. Only state 0 loads. exitedRight and maxLevel are read before loadStage
     * because placeHeroAtDoor and applyTypeStats use them. restoreSaved comes after loadStage
     * because the hero exists only from then on.
     */
    public final void enter() {
        if (GameCanvas.menuRows != null) {
            return;
        }

        switch (GameCanvas.subState) {
            case 0:
                this.stage = new World();
                // Store 1 must be loaded before the options are read. Option layout is described
                // at saveProgress.
                GameCanvas.loadStore(1);
                this.stageLevel = GameCanvas.getByteOption(2);
                this.maxLevel = GameCanvas.getByteOption(4);
                this.exitedRight = GameCanvas.getByteOption(3) == 0;
                this.collectedMask = GameCanvas.getIntOption(0);
                this.openedDoors = GameCanvas.getIntOption(1);
                this.swordMask = GameCanvas.getIntOption(2);
                this.loadStage(this.stageLevel, false);
                this.restoreSaved();
                // HUD images load after loadStage, and drawHudOverlays runs only in paint, so the
                // redraw-all flags set by loadStage are still pending when the strip is first
                // drawn.
                this.loadGameAssets();
                this.initItemBits();
                this.loadListAssets();
                this.menuLeftImage = Assets.loadImage("/menu.pak", 20);
                this.menuRightImage = Assets.loadImage("/menu.pak", 21);
                // Play begins in subState 1 once GameCanvas applies the queued state.
                GameCanvas.queueSubState(1);
                break;
            default:
                break;
        }
    }

    private void loadListAssets() {
        // Must run with list.pak open: frame tiles, dialog text 32 and three portraits. Portraits
        // are added in pack order 2, 0, 1, so index 0 is the 'L' speaker and index 2 is the 'B'
        // speaker in drawDialog.
        this.dialogPortraitsList = new ImageList();
        Assets.openPack("/list.pak");
        this.loadFrameTiles();
        this.dialogLines = Assets.split(Assets.loadText(32), '\n');
        this.dialogPortraitsList.add(Assets.loadImage(2));
        this.dialogPortraitsList.add(Assets.loadImage(0));
        this.dialogPortraitsList.add(Assets.loadImage(1));
        Assets.closePack();
        // Dialog box: view width minus 16, and rowCount * 16 - 14 = 34 pixels high for 3 rows.
        this.textBox = new MessageBox(1, GameCanvas.viewWidth - 16, this.rowCount * 16 - 14, -1, -16777216, 0, 0);
        this.textBox.textSpeed = 20;
    }

    private void initItemBits() {
        // Ten items, bit i for item i, the same bits collectPowerStep sets.
        this.itemBits = new int[10];

        for (int i = 0; i < this.itemBits.length; ++i) {
            this.itemBits[i] = 1 << i;
        }
    }

    private void loadStage(int level, boolean fromRight) {
        // Asks for a full HUD repaint, because the strip may show the previous map's door and
        // health state.
        this.redrawFlags = 31;
        Assets.releaseCache();
        short[][] entries = stage.loadLevel(level, 0, 100);
        GameCanvas.setPaused(false);
        // The hero is placed before the camera exists, so lookAt can center on him at once.
        this.placeHeroAtDoor(entries, fromRight);
        this.camera = stage.createCamera();
        this.camera.setScreenOrigin(GameCanvas.offsetX, GameCanvas.offsetY + 32);
        this.camera.setSize(GameCanvas.viewWidth, GameCanvas.viewHeight - 32);
        this.camera.lookAt(hero.x, hero.y);
        this.setupScroll(level);
        // For example, a 240-pixel camera with 16-pixel tiles gives 120 / 16 + 3 = 10, so the
        // spawn window is 21 tiles wide.
        this.cameraTileX = (this.camera.width >> 1) / stage.tileWidth + 3;
        this.cameraTileY = (this.camera.height >> 1) / stage.tileHeight + 3;
        stage.setSpawnWindow(entries, (this.cameraTileX << 1) + 1, (this.cameraTileY << 1) + 1);
        this.spawnEntries(stage.spawnsAround(this.camera.getCenterX(), this.camera.getCenterY(), this.cameraTileX,
                this.cameraTileY));
        // The current center tile is stored, so updatePlaying does not spawn the same entries
        // again on the first frame.
        this.lastTileX = (this.camera.scrollX + (this.camera.width >> 1)) / stage.tileWidth;
        this.lastTileY = (this.camera.scrollY + (this.camera.height >> 1)) / stage.tileHeight;
    }

    private void setupScroll(int level) {
        // Only levels 4 and 9 scroll vertically with magma.
        if (level != 4 && level != 9) {
            this.verticalScroll = false;
        } else {
            this.verticalScroll = true;
            this.scrollDelay = 80;
            // The magma starts 16 pixels above the map bottom and waits 80 frames before rising.
            this.scrollFloor = stage.mapHeight - 16;
            this.loadMagma();
        }
    }

    private void loadMagma() {
        // magma.pak holds six frames, which drawMagma cycles through with Assets.frameCount % 6.
        Assets.openPack("/magma.pak");
        this.magmaFrames = new ImageList();
        this.magmaRepeat = stage.mapWidth / 48 + 1;

        System.out.println(new StringBuffer("ima ").append(this.magmaRepeat).toString());

        for (int i = 0; i < 6; ++i) {
            this.magmaFrames.add(Assets.loadImage(i));
        }

        Assets.closePack();
    }

    private void enterStage(int level, boolean fromRight) {
        // The order matters: saveProgress reads the old hero and nulls the camera, loadStage
        // builds a new hero, and only then can the saved health and lives be copied onto it.
        this.tickCount = 0;
        this.saveProgress(level);
        this.loadStage(level, fromRight);

        System.out.println(new StringBuffer("door  transcha ").append(this.openedDoors).toString());
        hero.stats[4] = this.savedHealth;
        hero.stats[9] = this.savedLives;
    }

    /**
     * Save layout for store 1. Byte options: 0 lives, 1 health, 2 level, 3 exitedRight stored
     * inverted (0 when true), 4 maxLevel. Int options: 0 collectedMask, 1 openedDoors, 2
     * swordMask.
     */
    private void saveProgress(int level) {
        // Health and lives are kept in fields as well, so enterStage can restore them after the
        // hero is replaced.
        this.savedHealth = hero.stats[4];
        this.savedLives = hero.stats[9];
        // A level of 10 or more wraps to 0 and sets maxLevel to 10. From then on applyTypeStats
        // doubles enemy health.
        if (level >= 10) {
            level = 0;
            this.maxLevel = 10;
        }

        GameCanvas.setByteOption(1, this.savedHealth);
        GameCanvas.setByteOption(0, this.savedLives);
        // exitedRight is recomputed from the hero's x (more than 100 pixels) as the stage is left.
        // placeHeroAtDoor reads it to choose which door the hero comes out of.
        this.exitedRight = hero.x > 100;
        // Option 3 stores the inverse (0 for true); enter() undoes this with == 0.
        GameCanvas.setByteOption(3, this.exitedRight ? 0 : 1);
        GameCanvas.setByteOption(2, level);
        GameCanvas.setByteOption(4, this.maxLevel);
        GameCanvas.setIntOption(0, this.collectedMask);
        GameCanvas.setIntOption(1, this.openedDoors);
        GameCanvas.setIntOption(2, this.swordMask);
        GameCanvas.saveStore(1);
        // The camera and stage view are dropped here and rebuilt by loadStage. Between the two,
        // nothing may use them.
        this.camera = null;
        this.stage.view = null;
    }

    //遍历关卡实体条目，找到出口（id 9），根据出口位置和 exitedRight、fromRight 决定主角从哪边出来
    private void placeHeroAtDoor(short[][] entries, boolean fromRight) {
        // Doors are entries with template 9, in tile units. For example, leaving the previous map
        // to the right (x > 100) sets exitedRight, so the hero appears 40 pixels right of a door
        // whose x is under 100. Leaving to the left uses a door past x 100, 30 pixels to its left,
        // turned to face the room.
        for (int i = entries.length - 1; i >= 0; --i) {
            if (entries[i][0] == 9) {
                int doorX = entries[i][1] * stage.tileWidth;
                int doorY = entries[i][2] * stage.tileHeight;
                if (!this.exitedRight && !fromRight) {
                    if (doorX > 100) {
                        hero = spawnHeroAt(doorX - 30, doorY - 6);
                        hero.turn(2);
                        System.out.println("\u4ece\u53f3\u95e8\u51fa\u6765");
                    }
                } else if (doorX < 100) {
                    hero = spawnHeroAt(doorX + 40, doorY - 6);
                    System.out.println("\u4ece\u5de6\u95e8\u51fa\u6765");
                }
            }
        }
    }

    /**
     * x and y are in pixels. Template 0 is the hero, and it goes into layer 3, where hitLayer
     * and heroInFront look for it.
     */
    private Actor spawnHeroAt(int x, int y) {
        Actor actor;
        (actor = stage.templates[0].copy()).setPosition(x << 6, y << 6);
        stage.addActor(3, actor);
        // Action 0 also zeroes velocity and conveyorGravity, so the new hero starts at rest.
        setActorState(actor, 0, 0);
        return actor;
    }

    private void restoreSaved() {
        // Byte options 1 and 0 hold health and lives, as written by saveProgress.
        hero.stats[4] = GameCanvas.getByteOption(1);
        hero.stats[9] = GameCanvas.getByteOption(0);
    }

    /**
     * stats[0] = 50 gives these types 50 frames of off-screen grace in isOffCamera. Conveyors
     * (13 to 16) start on frame tickCount % 6, and type 32 on tickCount % 2.
     */
    private void setupActor(Actor actor) {
        // Every actor gets an empty rider list, because moveActor and addRider read it without a
        // null check.
        actor.riders = new Actor[0];
        this.applyTypeStats(actor);
        switch (actor.type) {
            case 2:
                actor.stats[0] = 50;
                actor.turn(2);
                // The chaser starts in row 8 of table 0 (a 15-frame run before it turns to the
                // hero).
                this.applyActionTable(actor, 8, 0);
                return;
            case 13:
            case 14:
            case 15:
            case 16:
                // Conveyors start on the same animation frame as the others spawned on the same
                // tick.
                actor.setAnimation(0, tickCount % 6);
                return;
            case 18:
                actor.stats[0] = 50;
                return;
            case 19:
                applyActionTable(actor, 0, 0);
                break;
            case 25:
                applyActionTable(actor, 0, 0);
                return;
            case 31:
                // Type 31 starts hidden.
                actor.visible = false;
                return;
            case 32:
                actor.setAnimation(actor.param, tickCount % 2);
                return;
            default:
                break;
        }
    }

    /**
     * Finds the actor's type in column 0 of typeTable. It sets stats[6] (the shotDamage index for
     * its shots) and stats[4] (health from the chosen column). A type that is not listed keeps
     * both values. For example, type 25 is row 3, and with param set it uses column 2: stats[6] =
     * (3 << 1) + 2 - 1 = 7, and health is 9.
     */
    private void applyTypeStats(Actor actor) {
        // Rows are searched from 0 until one matches the type or the last row has been tried.
        byte row = 0;
        byte level = this.stageLevel;

        byte current;
        do {
            if (this.typeTable[row][0] == actor.type) {
                int column;
                switch (actor.type) {
                    case 2:
                    case 25:
                        // Type 2 (row 0) with param: column 2, stats[6] = 1, health 6. Without
                        // param: column 1, stats[6] = 0, health 5.
                        column = actor.param != 0 ? 2 : 1;
                        actor.stats[6] = (byte) ((row << 1) + column - 1);
                        break;
                    case 20:
                        // Types 20 and 22 switch by stage: level 0 uses column 1 and later levels
                        // column 2. For example, type 22 gets stats[6] 2 and health 3 on level 0,
                        // and stats[6] 3 and health 5 afterwards.
                        column = level < 1 ? 1 : 2;
                        actor.stats[6] = (byte) (4 + column - 1);
                        break;
                    case 22:
                        column = level < 1 ? 1 : 2;
                        actor.stats[6] = (byte) (2 + column - 1);
                        break;
                    default:
                        column = 1;
                        // Other listed types use row + 4. For example, type 27 in row 7 gets
                        // stats[6] 11, so its shots deal shotDamage[11] = 4.
                        actor.stats[6] = (byte) (row + 4);
                        break;
                }

                byte health = this.typeTable[row][column];
                // On a completed run (maxLevel 10) health doubles, so type 25 with param has 18
                // instead of 9.
                actor.stats[4] = (byte) (this.maxLevel == 10 ? health << 1 : health);
                return;
            }

            current = row;
            row = (byte) (current + 1);
        } while (current < this.typeTable.length - 1);
    }

    /**
     * Draws the list menu's backdrop over the camera area, growing with menuState. Relative to
     * base, step 2 adds 20 pixels of side edge, step 3 adds 70, and later steps reach the full
     * camera height.
     */
    private void drawPanel(Graphics g, int base) {
        int tileWidth = this.panelSprites.images[3].getWidth();
        int tileHeight = this.panelSprites.images[3].getHeight();
        int top = 0 + this.panelSprites.images[1].getHeight();
        int extra = 0;
        if (this.menuState == base + 2) {
            extra = 20;
        } else if (this.menuState == base + 3) {
            extra = 70;
        } else if (this.menuState > base + 3) {
            // From step 4 onward the sides stretch so the bottom piece meets the camera's bottom
            // edge.
            extra = camera.height - this.panelSprites.images[0].getHeight() - top;
        }

        // Enough fill rows to cover top piece, middle and bottom piece, plus one for the
        // remainder.
        int rows = (this.panelSprites.images[1].getHeight() + extra + this.panelSprites.images[0].getHeight()) / tileHeight
                + 1;
        int cols = this.camera.width / tileWidth + 1;

        if (this.menuState >= base + 2) {
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    Assets.drawImage(g, this.panelSprites.images[3], this.camera.screenX + col * tileWidth,
                            this.camera.screenY + 0 + row * tileHeight, 0);
                }
            }
        }

        // Each edge image is drawn at the left, and again at the right with transform 2, so both
        // sides use one image.
        Assets.drawImage(g, this.panelSprites.images[1], this.camera.screenX, this.camera.screenY + 0, 0);
        Assets.drawImage(g, this.panelSprites.images[1],
                this.camera.screenX + this.camera.width - this.panelSprites.images[1].getWidth(), this.camera.screenY + 0, 2);
        if (this.menuState >= base + 2) {
            for (int y = top; y < top + extra; ++y) {
                Assets.drawImage(g, this.panelSprites.images[2], this.camera.screenX, this.camera.screenY + y, 0);
                Assets.drawImage(g, this.panelSprites.images[2],
                        this.camera.screenX + this.camera.width - this.panelSprites.images[2].getWidth(),
                        this.camera.screenY + y, 2);
            }

            Image bottom = this.panelSprites.images[0];
            Assets.drawImage(g, bottom, this.camera.screenX, this.camera.screenY + top + extra, 0);
            Assets.drawImage(g, bottom, this.camera.screenX + this.camera.width - bottom.getWidth(),
                    this.camera.screenY + top + extra, 2);
        }
    }

    /**
     * Frame around the description box, sized by menuState relative to base: 2x2 tiles, then 2x3,
     * then the box width for 2 and 3 rows, then the full box. The text itself appears only after
     * step 3. paint calls this with base 8, so text shows from menuState 12, the value update
     * clamps to when the menu starts closing.
     */
    private void drawListFrame(Graphics g, int base) {
        int rows = 0;
        int cols = 0;
        if (this.menuState == base + 0) {
            rows = 2;
            cols = 2;
        } else if (this.menuState == base + 1) {
            rows = 2;
            cols = 3;
        } else if (this.menuState == base + 2) {
            rows = 2;
            cols = this.textBox.width / 16 + 1;
        } else if (this.menuState == base + 3) {
            rows = 3;
            cols = this.textBox.width / 16 + 1;
        } else if (this.menuState > base + 3) {
            rows = this.textBox.height / 16 + 1;
            cols = this.textBox.width / 16 + 1;
        }

        if (this.menuState >= base + 0) {
            // Anchor 17 is HCENTER | TOP in MIDP Graphics terms, so the frame hangs centered below
            // menuBaseY.
            this.drawAligned(g, rows, cols, this.menuCenterX, this.menuBaseY, 17);
            this.drawHintText(g);
        }

        if (this.menuState > base + 3) {
            this.textBox.paint(g, this.listX, this.listY);
        }
    }

    /**
     * Two arrows on either side of the list that move apart as menuState grows. The arrow on the
     * side being pressed or touched is drawn with the other image.
     */
    private void drawMenuButtons(Graphics g, int base) {
        int centerX = this.camera.screenX + (this.camera.width >> 1);
        int y = this.menuBaseY - 28;
        int spread = 0;
        // The touch areas in updateListMenu use arrowY, so this must run once before arrows can be
        // touched.
        this.arrowY = y;
        if (this.menuState == base + 1) {
            spread = arrowIcons.images[1].getWidth() << 1;
        } else if (this.menuState == base + 2) {
            spread = arrowIcons.images[1].getWidth() << 2;
        } else if (this.menuState == base + 3) {
            spread = arrowIcons.images[1].getWidth() << 3;
        } else if (this.menuState >= base + 4) {
            spread = (this.textBox.width >> 1) + 8;
        }

        if (this.menuState >= base + 1) {
            boolean left = GameCanvas.isKeyPressed(16402)
                    || GameCanvas.isPointerInRect(GameCanvas.offsetX, this.arrowY, 20, 15);
            boolean right = GameCanvas.isKeyPressed(32840)
                    || GameCanvas.isPointerInRect(GameCanvas.offsetX + GameCanvas.viewWidth - 20, this.arrowY, 20, 15);
            // Pressing both sides gives 0, and neither arrow changes image.
            int direction = (left ? -1 : 0) + (right ? 1 : 0);
            Assets.drawImage(g, direction < 0 ? arrowIcons.images[0] : arrowIcons.images[1], centerX - spread, y, 2);
            if (direction > 0) {
                Assets.drawImage(g, arrowIcons.images[0], centerX + spread - arrowIcons.images[0].getWidth(), y, 0);
            } else {
                Assets.drawImage(g, arrowIcons.images[1], centerX + spread - arrowIcons.images[1].getWidth(), y, 0);
            }
        }
    }

    /**
     * Draws the item slots. At base + 1 only an empty slot at the center shows. From base + 2 the
     * visible slots, plus one on each side for partly scrolled neighbours, are drawn clipped to
     * the list area.
     */
    private void drawItemSlots(Graphics g, int base) {
        int y = this.menuBaseY - 33;
        if (this.menuState == base + 1) {
            Assets.drawImage(g, this.slotIcons.images[0], this.camera.screenX + (this.camera.width - this.itemWidth >> 1),
                    y, 2);
        } else if (this.menuState >= base + 2) {
            int from = this.firstVisible - 1 < 0 ? 0 : this.firstVisible - 1;
            int to = this.firstVisible + this.visibleCount + 1 > this.itemBits.length ? this.itemBits.length
                    : this.firstVisible + this.visibleCount + 1;
            g.setClip(this.listX, this.listY - 50, this.textBox.width, 60);

            for (int i = from; i < to; ++i) {
                Assets.drawImage(g, this.slotIcons.images[0], this.scrollX + i * (this.itemWidth + this.itemGap), y, 2);
                int icon;
                if (Assets.hasFlag(this.collectedMask, this.itemBits[i])) {
                    // Collected item i shows icon i + 1, except that items 8 and 9 map to icons 11
                    // and 12, because icon 10 is the locked symbol used for every uncollected
                    // item.
                    if ((icon = i + 1) == 9) {
                        icon = 11;
                    } else if (icon == 10) {
                        icon = 12;
                    }
                } else {
                    icon = 10;
                }

                Assets.drawImage(g, this.slotIcons.images[icon], this.scrollX + i * (this.itemWidth + this.itemGap) + 3,
                        y + 3, 0);
                if (i == this.selectedIndex) {
                    // Four corner markers at 4 to 6 pixels out, cycling with the frame count,
                    // frame the selected slot. Each corner uses a different transform of image 9.
                    int pulse = Assets.frameCount % 3 + 4;
                    int cornerWidth = this.slotIcons.images[9].getWidth();
                    Assets.drawImage(g, this.slotIcons.images[9],
                            this.scrollX + i * (this.itemWidth + this.itemGap) + -pulse, y + -pulse, 0);
                    Assets.drawImage(g, this.slotIcons.images[9],
                            this.scrollX + i * (this.itemWidth + this.itemGap) + -pulse,
                            y + this.itemWidth + (pulse - cornerWidth), 1);
                    Assets.drawImage(g, this.slotIcons.images[9],
                            this.scrollX + i * (this.itemWidth + this.itemGap) + this.itemWidth + (pulse - cornerWidth),
                            y + -pulse, 2);
                    Assets.drawImage(g, this.slotIcons.images[9],
                            this.scrollX + i * (this.itemWidth + this.itemGap) + this.itemWidth + (pulse - cornerWidth),
                            y + this.itemWidth + (pulse - cornerWidth), 3);
                }
            }

            // The clip returns to the camera rectangle, because later draws in paint assume it.
            g.setClip(this.camera.screenX, this.camera.screenY, this.camera.width, this.camera.height);
        }
    }

    // 用 16x16 瓷砖拼出边框，高 16 位为图块编号，低 16 位为翻转方式
    private void drawFrame(Graphics g, int rows, int cols, int x, int y) {
        // Any size below 1 is drawn as 1, so a 1x1 frame uses sprite 7 alone.
        int numRows = rows < 1 ? 1 : rows;
        int numCols = cols < 1 ? 1 : cols;
        int[][] tileMap = new int[numRows][numCols];
        // Tile codes pack sprite << 16 | transform. For example, 327686 is sprite 5 with transform
        // 6, and 262144 is sprite 4 (the fill) with no transform.
        if (numCols == 1 && numRows > 1) {
            for (int row = 0; row < numRows; row++) {
                tileMap[row][0] = 327686;
            }
            tileMap[0][0] = 393222;
            tileMap[numRows - 1][0] = 393221;
        } else if (numRows == 1 && numCols > 1) {
            for (int col = 0; col < numCols; col++) {
                tileMap[0][col] = 327680;
            }
            tileMap[0][0] = 393216;
            tileMap[0][numCols - 1] = 393218;
        } else if (numRows != 1 || numCols != 1) {
            if (numRows > 1 && numCols > 1) {
                for (int row = 0; row < numRows; row++) {
                    for (int col = 0; col < numCols; col++) {
                        tileMap[row][col] = 262144;
                    }
                }

                // 四角
                tileMap[0][0] = 0;
                tileMap[0][numCols - 1] = 2;
                tileMap[numRows - 1][0] = 1;
                tileMap[numRows - 1][numCols - 1] = 3;

                // 竖边
                if (numRows > 2) {
                    for (int row = 1; row < numRows - 1; row++) {
                        tileMap[row][0] = 65542;
                        tileMap[row][numCols - 1] = 65541;
                    }
                }

                // 横边
                if (numCols > 2) {
                    for (int col = 1; col < numCols - 1; col++) {
                        tileMap[0][col] = 65536;
                        tileMap[numRows - 1][col] = 65537;
                    }
                }

                // Frames 4 or more rows high replace the second and second-to-last side tiles with
                // the sprite-2 trims.
                if (numRows >= 4) {
                    tileMap[1][0] = 131078;
                    tileMap[1][numCols - 1] = 131079;
                    tileMap[numRows - 2][0] = 131076;
                    tileMap[numRows - 2][numCols - 1] = 131077;
                }

                // Frames 6 or more columns wide get a center ornament on top and bottom: two tiles
                // for an even width, three with sprite 3 in the middle for an odd width.
                if (numCols >= 6) {
                    int mid = numCols >> 1;
                    if (numCols % 2 == 0) {
                        tileMap[0][mid - 1] = 131072;
                        tileMap[0][mid] = 131074;
                        tileMap[numRows - 1][mid - 1] = 131073;
                        tileMap[numRows - 1][mid] = 131075;
                    } else {
                        tileMap[0][mid - 1] = 131072;
                        tileMap[0][mid + 1] = 131074;
                        tileMap[0][mid] = 196608;
                        tileMap[numRows - 1][mid] = 196609;
                        tileMap[numRows - 1][mid - 1] = 131073;
                        tileMap[numRows - 1][mid + 1] = 131075;
                    }
                }
            }
        } else {
            tileMap[0][0] = 458752;
        }

        for (int row = numRows - 1; row >= 0; row--) {
            for (int col = numCols - 1; col >= 0; col--) {
                // Masking then shifting recovers the sprite number, and the low 16 bits are the
                // drawImage transform.
                int sprite = (tileMap[row][col] & ~0xffff) >> 16;
                int transform = tileMap[row][col] & 0xffff;
                Assets.drawImage(g, tileSprites.images[sprite], x + col * 16, y + row * 16, transform);
            }
        }
    }

    private void drawAligned(Graphics g, int rows, int cols, int x, int y, int anchor) {
        int left = 0;
        int top = 0;
        // Anchor bits follow the MIDP Graphics constants: 4 LEFT, 1 HCENTER, 8 RIGHT, 16 TOP, 2
        // VCENTER, 32 BOTTOM. For example, anchor 17 with 15 columns puts the left edge 120 pixels
        // left of x.
        if ((anchor & 4) != 0) {
            left = x;
        } else if ((anchor & 1) != 0) {
            left = x - (cols * 16 >> 1);
        } else if ((anchor & 8) != 0) {
            left = x - cols * 16;
        }

        if ((anchor & 0x10) != 0) {
            top = y;
        } else if ((anchor & 2) != 0) {
            top = y - (rows * 16 >> 1);
        } else if ((anchor & 0x20) != 0) {
            top = y - rows * 16;
        }

        this.drawFrame(g, rows, cols, left, top);
    }

    private void loadFrameTiles() {
        // Must be called with list.pak open, and every caller opens and closes it around this
        // call. Pack images 3 to 7 become sprites 0 to 4, and 27 to 29 become sprites 5 to 7, the
        // numbers drawFrame uses.
        this.tileSprites = new ImageList();

        for (int i = 3; i <= 7; ++i) {
            this.tileSprites.add(Assets.loadImage(i));
        }

        this.tileSprites.add(Assets.loadImage(27));
        this.tileSprites.add(Assets.loadImage(28));
        this.tileSprites.add(Assets.loadImage(29));
    }

    /**
     * menuState 0 loads everything. Each later call adds 1 while listOpening is true
     * and subtracts 1 once it is false (closing). The images are dropped below 1, and true is
     * returned only when the count is back to 0. The loadProgress steps add up to 100.
     */
    private boolean updateListMenu(int base) {
        int previous = this.selectedIndex;
        // firstVisible is recomputed on every call, so it follows selectedIndex even when it was
        // preset before opening.
        this.firstVisible = computeFirstVisible(this.itemBits.length, this.selectedIndex, this.columns);
        // Loading happens while menuState is 0. The loadTarget steps drive GameCanvas's progress
        // display.
        if (this.menuState == 0) {
            GameCanvas.clearInput();
            Assets.openPack("/list.pak");
            Assets.loadTarget += 10;
            this.panelSprites = new ImageList();
            this.slotIcons = new ImageList();
            this.arrowIcons = new ImageList();
            Assets.loadTarget += 10;
            this.loadFrameTiles();
            Assets.loadTarget += 10;
            this.panelSprites.add(Assets.loadImage(10));
            this.panelSprites.add(Assets.loadImage(12));
            this.panelSprites.add(Assets.loadImage(13));
            this.panelSprites.add(Assets.loadImage(26));
            this.panelSprites.add(Assets.loadImage(11));
            Assets.loadTarget += 20;

            for (int i = 14; i <= 24; ++i) {
                this.slotIcons.add(Assets.loadImage(i));
            }

            Assets.loadTarget += 10;

            for (int i = 30; i <= 31; ++i) {
                this.slotIcons.add(Assets.loadImage(i));
            }

            this.arrowIcons.add(Assets.loadImage(8));
            this.arrowIcons.add(Assets.loadImage(9));
            Assets.loadTarget += 10;
            this.labels = Assets.split(Assets.loadText(33), '\n');
            Assets.loadTarget += 10;
            Assets.closePack();
            this.hintImage = Assets.loadImage("/menu.pak", 19);
            Assets.loadTarget += 10;

            // Box size is rounded down to whole 16-pixel tiles. For example, a 240-pixel camera
            // gives a box 208 wide.
            int boxWidth = (camera.width - 32) / 16 * 16;
            int boxHeight = (camera.height - 16 >> 1) / 16 * 16;
            menuCenterX = this.camera.screenX + (this.camera.width >> 1);
            menuBaseY = this.camera.screenY + 43;
            this.menuState = 0;
            this.columns = 3;
            this.textBox = new MessageBox(2, boxWidth, boxHeight, -1, -16777216, 0, 0);
            // A collected item shows its own label at text speed 20, and an uncollected one shows
            // label 0 at speed 1.
            if (Assets.hasFlag(this.collectedMask, this.itemBits[this.selectedIndex])) {
                this.textBox.setText(this.labels[this.selectedIndex + 1]);
                this.textBox.textSpeed = 20;
            } else {
                this.textBox.setText(this.labels[0]);
                this.textBox.textSpeed = 1;
            }

            this.listX = this.menuCenterX - (this.textBox.width >> 1);
            this.listY = this.menuBaseY + 8;
            this.visibleCount = this.columns;
            this.itemWidth = this.slotIcons.images[0].getWidth();
            System.out.println(new StringBuffer("w_\u6258\u76d8=").append(this.itemWidth).toString());
            // For example, a box 208 wide with 3 visible slots gives 207 - 12 = 195 pixels. The
            // gap then shares what 3 slots leave between the 2 spaces.
            this.listWidthPx = this.textBox.width / this.visibleCount * this.visibleCount - 12;
            this.itemGap = (this.listWidthPx - this.visibleCount * this.itemWidth) / (this.visibleCount - 1);
            this.listOpening = true;
            Assets.loadTarget += 10;
        } else if (this.menuState >= base + 1) {
            this.textBox.update();
            boolean left = GameCanvas.isKeyPressed(16402)
                    || GameCanvas.isPointerInRect(GameCanvas.offsetX, this.arrowY, 20, 15);
            boolean right = GameCanvas.isKeyPressed(32840)
                    || GameCanvas.isPointerInRect(GameCanvas.offsetX + GameCanvas.viewWidth - 20, this.arrowY, 20, 15);
            int direction;
            // Moves one slot per press and stops at both ends; there is no wrap-around.
            if ((direction = (left ? -1 : 0) + (right ? 1 : 0)) < 0) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
            } else if (direction > 0) {
                ++this.selectedIndex;
                if (this.selectedIndex >= this.itemBits.length) {
                    this.selectedIndex = this.itemBits.length - 1;
                }
            }

            // The text is replaced only when the index really moved, so holding against an end
            // does not restart the typing.
            if (direction != 0 && previous != this.selectedIndex) {
                this.firstVisible = computeFirstVisible(this.itemBits.length, this.selectedIndex, this.columns);
                if (Assets.hasFlag(this.collectedMask, this.itemBits[this.selectedIndex])) {
                    this.textBox.setText(this.labels[this.selectedIndex + 1]);
                    this.textBox.textSpeed = 20;
                } else {
                    this.textBox.setText(this.labels[0]);
                    this.textBox.textSpeed = 1;
                }
            }

            // Target places slot firstVisible at the left of the strip, with the strip centered in
            // the camera.
            this.targetScrollX = this.camera.screenX + (this.camera.width - this.listWidthPx >> 1)
                    - this.firstVisible * (this.itemWidth + this.itemGap);
            if (this.scrollX != this.targetScrollX) {
                int sign = this.targetScrollX - this.scrollX > 0 ? 1 : -1;
                int distance = Math.abs(this.targetScrollX - this.scrollX);
                int step;
                // Eases by a third of the distance, clamped to 5 to 30 pixels. For example, 90
                // pixels away it moves 30, 12 away it moves 5, and 4 away it snaps.
                if ((step = Assets.clamp(distance / 3, 5, 30)) >= distance) {
                    this.scrollX = this.targetScrollX;
                    System.out.println("\u5230\u8fbe\u76ee\u6807");
                } else {
                    this.scrollX += step * sign;
                }
            }
        }

        if (this.listOpening) {
            ++this.menuState;
        } else {
            --this.menuState;
            if (this.menuState < 1) {
                this.panelSprites = null;
                this.slotIcons = null;
                this.arrowIcons = null;
                this.hintImage = null;
            }
        }

        // The first call also loads and leaves menuState at 1, so true means the menu has fully
        // closed again.
        return this.menuState == 0;
    }

    private static int computeFirstVisible(int count, int selected, int visible) {
        int first;
        // For example, with 10 items and 3 visible: selected 0 or 1 gives 0, 5 gives 4, and 8 or 9
        // give 7.
        if (selected < visible - 1) {
            first = 0;
        } else if (selected > count - visible) {
            first = count - visible;
        } else {
            first = selected - (visible >> 1);
        }

        return first;
    }

    private static boolean brake(Actor actor, int amount) {
        // amount is added in the facing direction; callers pass -GRAVITY so a slide loses speed.
        // The result never crosses zero: for example, vx 100 with steps of 40 goes 60, 20, 0. A vx
        // of 0 returns true at once.
        int next = actor.vx + (actor.facing == 2 ? 1 : -1) * amount;
        actor.vx = (actor.vx > 0 && next >= 0) || (actor.vx < 0 && next <= 0) ? next : 0;
        return actor.vx == 0;
    }

    private static boolean turnToward(Actor actor, int direction) {
        // Turns only when the input points against the facing (2 toward larger x, 6 toward
        // smaller). No input never turns.
        if (direction != 0 && ((actor.facing == 2 && direction < 0) || (actor.facing == 6 && direction > 0))) {
            actor.turn(2);
            return true;
        } else {
            return false;
        }
    }

    private static short[] contactPoint(Actor a, int boxA, Actor b, int boxB) {
        short[] point = new short[2];
        // Box offsets are added to pixel positions, so the point is in pixels. It is the center of
        // the overlap, for example x 25 for boxes spanning 10 to 30 and 20 to 50.
        int ax = a.x + a.boxes.boxX(boxA);
        int ax2 = ax + a.boxes.boxWidth(boxA);
        int bx = b.x + b.boxes.boxX(boxB);
        int bx2 = bx + b.boxes.boxWidth(boxB);
        int ay = a.y + a.boxes.boxY(boxA);
        int ay2 = ay + a.boxes.boxHeight(boxA);
        int by = b.y + b.boxes.boxY(boxB);
        int by2 = by + b.boxes.boxHeight(boxB);
        point[0] = (short) (Math.max(ax, bx) + Math.min(ax2, bx2) >> 1);
        point[1] = (short) (Math.max(ay, by) + Math.min(ay2, by2) >> 1);
        return point;
    }

    private boolean hitLayer(Actor attacker, int layer, int stun, int damage, int pushX, int pushY, int box) {
        // An attack box counts only while its flag for the current frame is 1.
        if (attacker.boxes.flags[box] != 1) {
            return false;
        }

        byte[] hits = this.stage.findOverlaps(attacker, box, this.stage.layers[layer], 2, false, false);
        boolean hit = false;
        if (hits.length > 0) {
            for (int i = hits.length - 1; i >= 0; --i) {
                Actor target;
                // Targets still stunned (stats[1]) or invulnerable (stats[3]) are skipped, so one
                // swing hits each target once per stun window.
                if ((target = this.stage.layers[layer][hits[i]]).stats[1] <= 0 && target.stats[3] <= 0) {
                    hit = true;
                    short[] point = contactPoint(attacker, box, target, 2);
                    byte kind;

                    // Effect kind: 3 for type-28 shots, 7 when a type-25 enemy is in a guarding
                    // state (not 3, 4, 6 or 8), and 1 otherwise.
                    if (attacker.type == 28) {
                        kind = 3;
                    } else if (target.type == 25 && (1 << target.state & 0x158) == 0) {
                        kind = 7;
                    } else {
                        kind = 1;
                    }

                    spawnEffect(point[0] << 6, point[1] << 6, kind, attacker.facing);

                    // A target facing the same way is turned to face the attacker, so
                    // applyKnockback pushes it along the attacker's facing.
                    if (target.facing == attacker.facing) {
                        target.turn(2);
                    }

                    // No damage to type 27 in state 0 or to a guarding type 25; they are still
                    // knocked back.
                    if (target.type == 27 ? target.state != 0
                            : target.type != 25 || (1 << target.state & 0x158) != 0) {
                        target.stats[4] -= damage;
                    }

                    applyKnockback(target, pushX << 6, pushY << 6);
                    // The target's own update runs at once, so it reacts to the knockback in this
                    // frame, even if its layer was already updated.
                    switch (layer) {
                        case 2:
                            updateItem(target);
                            break;
                        case 3:
                            if (GameCanvas.subState == 7) {
                                updateBossHero(target);
                                break;
                            }
                            updateActorLogic(target);
                            break;
                        case 5:
                            updateEnemy(target);
                            break;
                        default:
                            break;
                    }

                    // Stun is set last because applyKnockback clears stats[1]. The target then
                    // freezes for stun frames, one more than the attack's own freeze.
                    target.stats[1] = (byte) stun;
                }
            }
        }
        return hit;
    }

    private void attachRiders(Actor actor) {
        // Box 6 is the actor's rider box. It is registered as a rider of every layer-0 actor whose
        // box 1 overlaps it.
        if (actor.boxes.flags[6] != 1) {
            return;
        }

        byte[] found = this.stage.findOverlaps(actor, 6, this.stage.layers[0], 1, false, false);

        for (int i = found.length - 1; i >= 0; --i) {
            addRider(actor, this.stage.layers[0][found[i]]);
        }
    }

    //角色的“乘客列表”
    private static void addRider(Actor rider, Actor platform) {
        for (int i = platform.riders.length - 1; i >= 0; --i) {
            if (platform.riders[i] == rider) {
                return;
            }
        }

        // New riders are put at index 0 of a grown array. A duplicate check above keeps one entry
        // per actor.
        platform.riders = Actor.resizeArray(platform.riders, 0, 1);
        platform.riders[0] = rider;
    }

    private static void removeRider(int index, Actor platform) {
        // Removes the entry at index, shrinking the array by one.
        platform.riders = Actor.resizeArray(platform.riders, index, -1);
    }

    private int moveActor(Actor actor, int[] out, boolean flag) {
        int result = 0;
        // Only types 17 and 18 (mask 0x60000) carry riders. Riders whose box 6 no longer touches
        // the platform's box 1 are dropped first.
        boolean carries = (1 << actor.type & 0x60000) != 0 && actor.riders != null && actor.riders.length > 0;
        if (carries) {
            for (int i = actor.riders.length - 1; i >= 0; --i) {
                Actor rider;
                if ((rider = actor.riders[i]).boxes.flags[6] != 1 || !World.boxesOverlap(rider, 6, actor, 1, false)) {
                    System.out.println("remove");
                    removeRider(i, actor);
                }
            }
        }

        int startX = actor.fixedX;
        int startY = actor.fixedY;
        int dx = actor.vx;
        int dy = actor.vy;
        // A platform that is not rising moves first, and riders then move by its actual
        // displacement. A rising platform moves its riders first by its requested velocity, then
        // moves itself.
        if (actor.vy >= 0) {
            result = this.stage.move(actor, out, flag);
            dx = actor.fixedX - startX;
            dy = actor.fixedY - startY;
        }

        if (carries) {
            for (int i = actor.riders.length - 1; i >= 0; --i) {
                moveActorWithDelta(actor.riders[i], out, flag, dx, dy);
            }
        }

        if (actor.vy < 0) {
            result = this.stage.move(actor, out, flag);
        }

        return result;
    }

    private int moveActorWithDelta(Actor actor, int[] out, boolean flag, int dx, int dy) {
        // Velocity is swapped in only for this move, so riders are carried without their own vx
        // and vy being changed. moveActor can recurse through their own riders.
        int oldVx = actor.vx;
        int oldVy = actor.vy;
        actor.vx = dx;
        actor.vy = dy;
        int moved = this.moveActor(actor, out, flag);
        actor.vx = oldVx;
        actor.vy = oldVy;
        return moved;
    }

    private void landOnPlatforms(Actor actor, int state) {
        // Checks the actor's box 0 against each layer-0 actor's box 0. Shared flag bits mean it
        // already counts as standing there.
        byte[] found = this.stage.findOverlaps(actor, 0, this.stage.layers[0], 0, false, false);

        for (int i = found.length - 1; i >= 0; --i) {
            Actor platform = this.stage.layers[0][found[i]];
            boolean landed = (actor.boxes.flags[0] & platform.boxes.flags[0]) != 0;
            int feet = actor.boxes.boxY(0) + actor.boxes.boxHeight(0);
            int top = platform.boxes.boxY(0);
            if (landed) {
                if (platform.vy <= 0) {
                    // A standing actor is held to the platform's top whenever the platform is not
                    // rising.
                    actor.setPosition(actor.fixedX, platform.fixedY + (top - feet << 6));
                }
            } else if (actor.prev[1] + feet <= platform.prev[1] + top && actor.y + feet >= platform.y + top) {
                if ((actor.boxes.flags[0] & platform.boxes.flags[0]) == 0) {
                    this.stage.moveBy(actor, null, false, 0, platform.y + top - (actor.y + feet) << 6);
                }

                landed = true;
            }

            // Only an exact feet-on-top match takes effect. Only the hero (type 0) changes state,
            // and every landed actor becomes a rider.
            if (landed && actor.y + feet == platform.y + top) {
                if (state >= 0) {
                    switch (actor.type) {
                        case 0:
                            setActorState(actor, state, 0);
                            break;
                        default:
                            break;
                    }
                }

                addRider(actor, platform);
            }
        }
    }

    private boolean spendBudget(int cost) {
        // For example, with 13 left, action 12 takes 12, and a following action 13 is refused.
        if (cost > budget) {
            return false;
        } else {
            budget = (byte) (budget - cost);
            return true;
        }
    }

    private void collectPowerStep(byte index) {
        // Item indices 0 to 9 match itemBits. Larger values are logged and ignored.
        if (index >= 10) {
            System.out.println("\u82af\u7247\u811a\u672c\u53f7\u8d85\u754c\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
            return;
        }

        SoundManager.play(2);
        this.collectedMask = Assets.setFlag(this.collectedMask, true, 1 << index);
        // For example, item 0 opens the dialog at line dialogStarts[4] = 23.
        this.showDialog(this.dialogStarts[index + 4]);
        System.out.println(new StringBuffer("\u6361\u5230\u7b2c ").append(index).append(" \u5757\u82af\u7247").toString());
    }

    private boolean isActionUnlocked(int animId) {
        // For example, action 14 needs bit 2 (value 4) and action 21 needs bit 9.
        int idx = animId - 12;
        if (idx < 0) {
            // 不属于芯片动作，直接放行
            return true;
        } else if (idx >= 10) {
            System.out.println("\u8fdb\u5165\u5957\u7528\u5176\u4ed6\u52a8\u753b\u52a8\u4f5c ");
            return true;
        } else {
            // 检查该芯片是否已收集
            return Assets.hasFlag(collectedMask, 1 << idx);
        }
    }

    /**
     * The central state switch for hero-style actors. It does nothing when isActionUnlocked
     * refuses the action. stats[6] is reset to -1, which switches off checkHitWindow, unless the case
     * below picks an attack row. The masks further down use 1 << action, and Java reduces the
     * shift distance mod 32, so action numbers must stay below 32.
     */
    private void setActorState(Actor actor, int action, int frame) {
        if (isActionUnlocked(action)) {
            actor.stats[1] = 0;
            actor.stats[6] = -1;
            int dir = actor.facing == 2 ? 1 : -1;
            switch (action) {
                // Falls through into case 0 on purpose, so a respawn also zeroes velocity and
                // conveyorGravity.
                case 26:
                    // Respawn: 50 frames of blinking invulnerability, full health (20), and a
                    // 5-frame delay before the state-26 animation starts.
                    actor.stats[3] = 50;
                    actor.stats[4] = 20;
                    actor.timer = 5;
                    actor.setAnimation(21, frame);
                case 0:
                    this.conveyorGravity = 0;
                    actor.vx = 0;
                    actor.vy = 0;
                    break;
                case 1:
                    this.conveyorGravity = 0;
                    actor.vx = dir * walkSpeed;
                    actor.vy = 0;
                    break;
                case 2:
                    actor.vy = jumpImpulse;
                    break;
                case 6:
                    actor.vx = dir * runSpeed;
                    actor.vy = 0;
                    break;
                case 8:
                    actor.vy = 0;
                    actor.vx = dir * walkSpeed;
                    actor.stats[6] = 8;
                    break;
                case 9:
                    actor.vy = 0;
                    actor.vx = dir * walkSpeed;
                    actor.stats[6] = 9;
                    break;
                case 10:
                    // Bounce: back along the facing and up at dashSpeed.
                    actor.vx = -walkSpeed * dir;
                    actor.vy = -dashSpeed;
                    break;
                case 12:
                    // Spends budget but goes on even if too little is left, unlike action 13.
                    this.spendBudget(12);
                    actor.vx = dir * walkSpeed;
                    actor.vy = fallImpulse;
                    actor.stats[6] = 12;
                    break;
                case 13:
                    // The only action that can be refused after unlocking. It returns before any
                    // state or velocity change.
                    if (!this.spendBudget(13)) {
                        return;
                    }

                    actor.vy = 0;
                    actor.stats[6] = 13;
                    actor.state = (byte) action;
                    break;
                case 14:
                    actor.vx = dashSpeed * dir;
                    actor.vy = dashSpeed;
                    actor.stats[6] = 14;
                    break;
                case 15:
                    actor.stats[6] = 15;
                    break;
                case 16:
                    actor.vx = (runSpeed + Fixed.toFixed(8)) * dir;
                    actor.stats[6] = 16;
                    break;
                case 17:
                    this.spendBudget(17);
                    actor.vx = dir * walkSpeed;
                    // More charge gives a higher launch: energy 10 adds 640 fixed units upward.
                    // The reset of energy further down runs after this, so the charge still
                    // counts.
                    actor.vy = hitImpulse - (energy << 6);
                    actor.stats[6] = 17;
                    break;
                case 18:
                    actor.vy = 0;
                    actor.vx = dir * (walkSpeed << 2);
                    actor.stats[6] = 18;
                    break;
                case 19:
                    // Dash speed grows with the charge, read before the energy reset below.
                    actor.vx = dir * (chargedDashSpeed + (energy << 6));
                    actor.vy = 0;
                    actor.stats[6] = 19;
                    break;
                case 20:
                    actor.vx = dir * (walkSpeed << 1);
                    actor.vy = dropImpulse;
                    actor.setAnimation(2, frame);
                    actor.state = (byte) action;
                    break;
                case 21:
                    actor.vx = kickSpeed * dir;
                    actor.vy = kickHeight;
                    actor.stats[6] = 20;
                    actor.setAnimation(20, frame);
                    break;
                case 27:
                    // Back to the last safe point, frozen, with timer 0 for the state-27 wait.
                    resetToDrop(actor);
                    actor.setAnimation(21, frame);
                    this.conveyorGravity = 0;
                    actor.timer = 0;
                    actor.vx = 0;
                    actor.vy = 0;
                    break;
                case 28:
                    actor.setAnimation(3, frame);
                    actor.state = (byte) action;
                    break;
                default:
                    break;
            }

            // Bits 0, 1, 6, 7, 11, 14 and 20 refill the budget.
            if ((1 << action & 0x1048c3) != 0) {
                this.budget = this.budgetMax;
            }

            // Any action other than standing (0) or walking (1) drops the charge and sets stats[8]
            // to 0, so changeEnergy does nothing until the next charge input.
            if ((1 << action & 3) == 0) {
                this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 8);
                this.changeEnergy(actor, 0);
                actor.stats[8] = 0;
            }

            // Actions 20, 21, 26, 27, 28 and 31 keep the animation set above, or the current one,
            // instead of animation number = action.
            if ((1 << action & 0x9c300000) == 0) {
                actor.setAnimation(action, frame);
            }

            // Actions 10, 12 and 17 (mask 0x21400) set keepSpeed, so stepAirborne keeps their
            // horizontal speed instead of replacing it with input. Actions 0 and 1 clear it again.
            if ((1 << action & 0x21400) != 0) {
                this.keepSpeed = true;
            }

            if (action == 1 || action == 0) {
                this.keepSpeed = false;
            }

            // Action 13 has already stored its state above, after its budget check passed.
            if (action != 13) {
                actor.state = (byte) action;
            }
        }
    }

    private boolean animFinished(Actor actor, int action, int frame) {
        // Switches only on the last frame of the current animation, then reports it so the caller
        // skips stepping the old animation.
        if (actor.frame == actor.animations[actor.anim].length - 1) {
            this.setActorState(actor, action, frame);
            return true;
        } else {
            return false;
        }
    }

    private void startChargedAction(Actor actor) {
        int action;
        // Key checks in priority order, each starting one charged action: 18, 16, 17, then 19.
        // Each needs its power bit (4 to 7) in isActionUnlocked, otherwise setActorState does
        // nothing. Without any of these keys the hero keeps charging.
        if (GameCanvas.isKeyPressed(262176)) {
            action = 18;
        } else if (GameCanvas.isKeyPressed(49232)) {
            action = 16;
        } else if (GameCanvas.isKeyPressed(4110)) {
            action = 17;
        } else {
            if (!GameCanvas.isKeyPressed(8448)) {
                return;
            }

            action = 19;
        }

        this.setActorState(actor, action, 0);
    }

    private void stepWalk(Actor actor, int direction, boolean track) {
        // The animation before the step. If it changed during the step, another action already
        // took over and must not be replaced by the fall below.
        byte anim = actor.anim;
        actor.vx = direction * walkSpeed;
        this.collectPickups(actor, 3);
        this.attachRiders(actor);
        turnToward(actor, direction);
        // While the charge is above 3, the method stops here, so no gravity or movement happens
        // until a charged action starts or the charge drains.
        if (this.energy > 3) {
            this.startChargedAction(actor);
            return;
        }

        actor.vy += Timing.GRAVITY;
        // Holding 4110 jumps, and keeps horizontal speed in the air only while 10 is held as well.
        if (GameCanvas.isKeyHeld(4110)) {
            this.keepSpeed = GameCanvas.isKeyHeld(10);
            this.setActorState(actor, 2, 0);
        } else if (Assets.matchesSequence(this.inputSequences[5])) {
            this.setActorState(actor, 6, 0);
            return;
        }

        // 1 when the rider box is not on a platform. Only then is the respawn point updated, so
        // the hero is never placed back onto a moving platform.
        int airborne = stage.overlapsAny(actor, 6, stage.layers[0], 1, false) ? 0 : 1;
        if (!Assets.hasFlag(stage.moveSliding(actor, null, false, keepSpeed), 57)) {
            if (actor.anim == anim) {
                this.setActorState(actor, 3, 0);
                return;
            }
        } else if (track && airborne != 0) {
            // Saves a point one frame of travel behind, so a respawn puts the hero on ground he
            // just crossed.
            this.rememberDrop(actor, actor.vx);
        }
    }

    //记录掉坑的坐标
    private void rememberDrop(Actor actor, int offset) {
        this.lastDropX = actor.fixedX - offset;
        this.lastDropY = actor.fixedY;
    }

    private boolean stepAirborne(Actor actor, int direction, boolean checkTurn) {
        byte anim = actor.anim;
        // Turning in the air cancels keepSpeed, so the new direction takes effect.
        if (checkTurn && turnToward(actor, direction)) {
            this.keepSpeed = false;
        }

        if (!keepSpeed) {
            actor.vx = direction * dragSpeed;
        }

        // conveyorGravity holds the conveyor's gravity adjustment from applyConveyor.
        actor.vy += Timing.GRAVITY + this.conveyorGravity;
        // Falling speed is capped at toFixed(17).
        if (actor.vy >= Fixed.toFixed(17)) {
            actor.vy = Fixed.toFixed(17);
        }

        // A landing on map terrain becomes standing or walking depending on input. Otherwise
        // landOnPlatforms may land the actor on a layer-0 platform.
        if (Assets.hasFlag(this.stage.moveSliding(actor, null, false, this.keepSpeed), 57) && actor.anim == anim) {
            if (direction == 0) {
                this.setActorState(actor, 0, 0);
            } else {
                this.setActorState(actor, 1, 0);
            }

            this.attachRiders(actor);
        } else {
            this.landOnPlatforms(actor, direction == 0 ? 0 : 1);
        }

        // Callers treat false together with vy >= 0 as the peak of a jump and switch to a falling
        // state.
        return anim != actor.anim;
    }

    private boolean stepTimed(Actor actor, int direction, int minFrame, int nextAction) {
        byte anim = actor.anim;
        // Chains to the next attack only after minFrame, so a held key advances one step per
        // attack.
        if (actor.frame >= minFrame) {
            turnToward(actor, direction);
            this.setActorState(actor, nextAction, 0);
        }

        return anim != actor.anim;
    }

    //能量加减
    private void changeEnergy(Actor actor, int mode) {
        switch (mode) {
            case 0:
                this.energy = 0;
                return;
            case 1:
                if (this.energy < 10) {
                    ++this.energy;
                }

                // Reaching 10 starts a 10-frame hold in stats[10]. Mode 2 then keeps full charge
                // for 9 frames before it drains by 1 per frame.
                if (this.energy == 10) {
                    actor.stats[10] = 10;
                }
                return;
            case 2:
                if (this.energy == 10 && --actor.stats[10] > 0) {
                    return;
                }

                if (this.energy > 0) {
                    --this.energy;
                }
                return;
            default:
                return;
        }
    }

    private void stepSlide(Actor actor, int direction) {
        // Slides lose speed against the facing. A stop ends the slide with action 7.
        if (brake(actor, -Timing.GRAVITY)) {
            this.setActorState(actor, 7, 0);
        } else if (GameCanvas.isKeyPressed(4110)) {
            // A jump during a slide becomes action 20 with its speed kept.
            this.setActorState(actor, 20, 0);
            turnToward(actor, direction);
            this.keepSpeed = true;
        }

        this.stage.moveSliding(actor, null, false, true);
    }

    private void updateActorLogic(Actor actor) {
        // Does nothing once out of lives (state 31). While stunned it only counts stats[1] down,
        // at the end.
        if (actor.state != 31 && actor.stats[1] <= 0) {
            if (this.verticalScroll) {
                // Death: health below 0, or falling below the magma (actor center) or below the
                // map bottom. State 27 is exempt, because the hero is already waiting to respawn.
                if (actor.state != 27 && (actor.stats[4] < 0 || actor.y + (actor.getHeight() >> 1) > this.scrollFloor)) {
                    this.setActorState(actor, 5, 0);
                }
            } else if (actor.state != 27 && (actor.stats[4] < 0 || actor.y >= this.stage.mapHeight)) {
                this.setActorState(actor, 5, 0);
            }

            // The direction index for this frame goes into the input log that stepWalk checks for
            // sequences.
            Assets.recordInput(flagToIndex(GameCanvas.framePressed, actor.facing), 3);
            if (actor.stats[3] > 0) {
                --actor.stats[3];
                actor.visible = actor.stats[3] % 2 == 0;
            }

            // The position before moving, which landOnPlatforms needs to tell that the feet
            // crossed a platform top.
            actor.prev[0] = actor.x;
            actor.prev[1] = actor.y;
            // Held side keys and single presses add up, so a held key plus a press in the same
            // direction gives 2 and doubles the walking speed.
            int direction = (GameCanvas.isKeyHeld(16402) ? -1 : 0) + (GameCanvas.isKeyHeld(32840) ? 1 : 0)
                    + ((GameCanvas.isKeyPressed(128) ? -1 : 0) + (GameCanvas.isKeyPressed(512) ? 1 : 0));

            boolean finished = false;
            // One-shot states switch on their last frame here. finished stops the second switch
            // from stepping the animation of the new state in the same frame.
            switch (actor.state) {
                case 7:
                case 10:
                case 13:
                    finished = this.animFinished(actor, 3, 0);
                    break;
                case 8:
                case 9:
                case 15:
                case 18:
                case 26:
                    finished = this.animFinished(actor, 0, 0);
                    break;
                default:
                    break;
            }

            switch (actor.state) {
                case 0:
                    if (!finished) {
                        actor.loop();
                    }

                    if (direction != 0) {
                        this.setActorState(actor, 1, 0);
                    }

                    this.stepWalk(actor, direction, !finished);
                    break;
                case 1:
                    actor.loop();
                    if (direction == 0) {
                        this.setActorState(actor, 0, 0);
                    }

                    this.stepWalk(actor, direction, !finished);
                    break;
                case 2:
                    // While rising, the jump loops from frame 1. With power bit 2 (value 4),
                    // pressing 8448 starts the dive (action 14).
                    actor.loopFrames(1, Integer.MAX_VALUE);
                    if (Assets.hasFlag(collectedMask, 4) && GameCanvas.isKeyPressed(8448)) {
                        this.setActorState(actor, 14, 0);
                        return;
                    }

                    if (!this.stepAirborne(actor, direction, true) && actor.vy >= 0) {
                        this.setActorState(actor, 3, 0);
                    }
                    break;
                case 28:
                    spawnAfterimage(actor, 3);
                case 3:
                case 11:
                    if (Assets.hasFlag(collectedMask, 4) && GameCanvas.isKeyPressed(8448)) {
                        this.setActorState(actor, 14, 0);
                        return;
                    }

                    if (!finished) {
                        actor.loop();
                    }

                    this.stepAirborne(actor, direction, true);
                    break;
                case 4:
                    actor.vy += Timing.GRAVITY;
                    // Knockback flight ends on landing, as standing or walking depending on input.
                    if (Assets.hasFlag(this.stage.move(actor, null, false), 57)) {
                        if (direction == 0) {
                            actor.vx = 0;
                            this.setActorState(actor, 0, 0);
                            break;
                        }

                        this.setActorState(actor, 1, 0);
                    }
                    break;
                case 5:
                    this.loseLife(actor);
                    break;
                case 6:
                    actor.loopFrames(2, Integer.MAX_VALUE);
                    this.stepSlide(actor, direction);
                    this.attachRiders(actor);
                    break;
                case 7:
                    if (!finished) {
                        actor.playOnce();
                    }

                    if (direction != 0) {
                        this.setActorState(actor, 1, 0);
                    }
                    break;
                case 8:
                case 9:
                    // The first two frames of a ground attack do not move the hero.
                    if (actor.frame > 1) {
                        this.stage.move(actor, null, false);
                    }

                    actor.playOnce();
                    break;
                case 10:
                    actor.playOnce();
                    this.stepAirborne(actor, direction, false);
                    break;
                case 12:
                    actor.loopFrames(0, Integer.MAX_VALUE);
                    if (!this.stepAirborne(actor, direction, true) && actor.vy >= 0) {
                        this.setActorState(actor, 11, 0);
                    }
                    break;
                case 13:
                    actor.playOnce();
                    this.stepAirborne(actor, direction, false);
                    break;
                case 14: {
                    actor.loop();
                    int result;
                    // The dive ends with a bounce (action 10) against a wall, or by standing on
                    // the ground.
                    if (Assets.hasFlag(result = this.stage.move(actor, null, false), 6)) {
                        this.setActorState(actor, 10, 0);
                        break;
                    }

                    if (Assets.hasFlag(result, 57)) {
                        this.setActorState(actor, 0, 0);
                    }
                    break;
                }
                case 15:
                    actor.playOnce();
                    brake(actor, -Timing.GRAVITY);
                    this.stage.move(actor, null, false);
                    break;
                case 16:
                    actor.loop();
                    this.stepSlide(actor, direction);
                    break;
                case 17:
                    actor.loopFrames(5, Integer.MAX_VALUE);
                    // Frames 0 to 4 are a wind-up. The return also skips the hit, hazard and
                    // energy checks below for those frames.
                    if (actor.frame < 5) {
                        return;
                    }

                    if (!this.stepAirborne(actor, direction, true) && actor.vy >= 0) {
                        this.setActorState(actor, 11, 0);
                    }
                    break;
                case 18: {
                    spawnAfterimage(actor, 3);
                    this.stage.move(actor, null, false);
                    int centerX = actor.x + actor.boxes.boxX(5) + (actor.boxes.boxWidth(5) >> 1);
                    int centerY = actor.y + actor.boxes.boxY(5) + (actor.boxes.boxHeight(5) >> 1);
                    addEffect(new int[]{2, 4, centerX, centerY});
                    actor.playOnce();
                    actor.vy += Timing.GRAVITY;
                    break;
                }
                case 19: {
                    actor.loop();
                    int result = this.stage.move(actor, null, false);
                    // A hit (kicked) or a wall turns the dash into a bounce starting at frame 1.
                    // Otherwise it slows until it stops.
                    if (!this.kicked && !Assets.hasFlag(result, 6)) {
                        if (brake(actor, -Timing.GRAVITY)) {
                            this.setActorState(actor, 0, 0);
                        }
                        break;
                    }

                    this.kicked = false;
                    this.setActorState(actor, 10, 1);
                    break;
                }
                case 20:
                    spawnAfterimage(actor, 3);
                    actor.loopFrames(1, Integer.MAX_VALUE);
                    if (Assets.hasFlag(collectedMask, 4) && GameCanvas.isKeyPressed(8448)) {
                        this.setActorState(actor, 14, 0);
                        return;
                    }

                    if (!this.stepAirborne(actor, direction, true) && actor.vy >= 0) {
                        this.setActorState(actor, 28, 0);
                    }
                    break;
                case 21:
                    actor.loop();
                    if (Assets.hasFlag(this.stage.moveSliding(actor, null, false, true), 57)) {
                        this.setActorState(actor, 0, 0);
                    }
                    break;
                case 26:
                    // The timer from action 26 delays the animation. At -2 a beam effect (kind 3)
                    // from the top of the view to the hero plays with sound 1.
                    if (actor.timer-- < 0) {
                        if (actor.timer == -2) {
                            int offset = actor.facing == 6 ? 0 : -15;
                            addEffect(new int[]{3, 7, actor.x + offset, this.camera.scrollY, actor.x + offset,
                                    actor.y + 20});
                            SoundManager.play(1);
                        }

                        if (actor.frame == 0) {
                            this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 4);
                        }

                        if (!finished) {
                            actor.playOnce();
                        }
                    }
                    break;
                case 27:
                    ++actor.timer;
                    // After 15 frames the camera pans back: to the hero on normal levels, to the
                    // respawn point on magma levels, where scrollFloor is then set one camera
                    // height below the hero. Respawn (26) starts once the camera is centered.
                    if (actor.timer > 15) {
                        if (!this.verticalScroll) {
                            this.camera.follow(actor.x, actor.y, 25, 25);
                            if (!this.camera.isCenteredOn(actor.x, actor.y)) {
                                break;
                            }
                        } else {
                            this.camera.follow(lastDropX >> 6, lastDropY >> 6, 25, 25);
                            if (!this.camera.isCenteredOn(lastDropX >> 6, lastDropY >> 6)) {
                                break;
                            }

                            actor.timer = 0;
                            this.scrollFloor = actor.y + this.camera.height;
                        }

                        this.setActorState(actor, 26, 0);
                    }
                    break;
                default:
                    break;
            }

            // Holding 262176 attacks by state: ground 8, air 13, sliding 15, chained 8 to 9 to 12,
            // and 20 or 28 become the kick (21).
            if (GameCanvas.isKeyHeld(262176)) {
                switch (actor.state) {
                    case 0:
                    case 1:
                        this.setActorState(actor, 8, 0);
                        break;
                    case 2:
                    case 3:
                    case 11:
                        this.setActorState(actor, 13, 0);
                        break;
                    case 6:
                    case 7:
                        this.setActorState(actor, 15, 0);
                        break;
                    case 8:
                        this.stepTimed(actor, direction, 2, 9);
                        break;
                    case 9:
                        this.stepTimed(actor, direction, 2, 12);
                        break;
                    case 20:
                    case 28:
                        this.setActorState(actor, 21, 0);
                        break;
                    default:
                        break;
                }
            }

            // Charging applies outside states 5, 8, 9, 14, 16, 17, 18, 19 and 26: mode 1 while
            // 8448 is held with a power collected, mode 2 once it is released.
            if ((1 << actor.state & 0x40f4320) == 0) {
                this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 8);
                if (this.anyPowerCollected() && GameCanvas.isKeyHeld(8448)) {
                    actor.stats[8] = 1;
                } else if (!GameCanvas.isKeyHeld(8448)) {
                    actor.stats[8] = 2;
                }
            }

            // The hero's attack is checked before hazard damage, and changeEnergy then applies the
            // mode chosen above.
            this.checkHitWindow(actor);
            this.knockbackIfHit(actor);
            this.changeEnergy(actor, actor.stats[8]);
            return;
        }

        --actor.stats[1];
    }

    private void loseLife(Actor actor) {
        SoundManager.play(0);
        this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 3, actor.facing);
        this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 4, actor.facing);

        int next;
        // Lives drop after the check, so 0 lives means game over (state 31) with stats[9] at -1.
        // For example, 2 lives become 1 and the hero waits in state 27. In the boss scene the hero
        // respawns at once at the saved point.
        if (actor.stats[9]-- <= 0) {
            next = 31;
        } else if (GameCanvas.subState == 7) {
            resetToDrop(actor);
            next = 26;
        } else {
            next = 27;
        }

        this.setActorState(actor, next, 0);
        // The lives display repaints only while the count is not negative.
        this.redrawFlags = actor.stats[9] >= 0 ? Assets.setFlag(this.redrawFlags, true, 2) : 0;
    }

    private void knockbackIfHit(Actor actor) {
        // Invulnerable frames skip hazards entirely.
        if (actor.stats[3] > 0) {
            return;
        }

        // Hazard contact pushes the hero back and up, takes 3 health and stuns for 2 frames.
        if (this.stage.hitsHazard(actor, 2, 4, false)) {
            this.applyKnockback(actor, 320, -320);
            actor.stats[4] -= 3;
            actor.stats[1] = 2;
        }
    }

    private void checkHitWindow(Actor actor) {
        // stats[6] is the attack row from setActorState, and -1 means no attack. Targets get stun
        // + 1 frames, the hero attackStun frames.
        if (actor.stats[6] != -1 && this.hitLayer(actor, 5, this.attackStun[actor.stats[6]] + 1,
                this.attackDamage[actor.stats[6]], this.attackPushX[actor.stats[6]],
                this.attackPushY[actor.stats[6]], 4)) {
            // A dive that hits ends in a bounce unless 8448 is still held.
            if (actor.state == 14 && !GameCanvas.isKeyHeld(8448)) {
                this.setActorState(actor, 10, 0);
            } else if (actor.state == 19) {
                this.kicked = true;
            }

            // Checked again because the bounce above resets stats[6] to -1. The hero then skips
            // its own hit pause.
            if (actor.stats[6] != -1) {
                actor.stats[1] = this.attackStun[actor.stats[6]];
            }
        }
    }

    private void resetToDrop(Actor actor) {
        actor.setPosition(this.lastDropX, this.lastDropY);
        System.out.println("tttt");
    }

    private boolean collectPickups(Actor actor, int box) {
        // The hero's box 3 collects. Each overlapping item box 2 acts by type, and every item
        // touched gets state 5 so updateItem removes it.
        if (actor.boxes.flags[box] != 1) {
            return false;
        }

        byte[] found = this.stage.findOverlaps(actor, box, this.stage.layers[2], 2, false, false);
        boolean picked = false;
        if (found.length > 0) {
            for (int i = found.length - 1; i >= 0; --i) {
                Actor item = this.stage.layers[2][found[i]];
                picked = true;
                switch (item.type) {
                    case 7:
                        item.visible = false;
                        this.collectPowerStep(item.param);
                        break;
                    case 8:
                        // The vial's animation number is its variant, as set by spawnVial.
                        this.healFromVial(actor, item.anim);
                        break;
                    case 10:
                        this.openDoor(item.param);
                        break;
                    case 36:
                        ++actor.stats[9];
                        this.markLifeCollected(item.param);
                        break;
                    default:
                        break;
                }

                item.state = 5;
            }
        }
        return picked;
    }

    private void markLifeCollected(byte index) {
        // Marks the life item's index in usedMask, so the same entry never spawns again, and
        // requests a lives repaint.
        this.usedMask = Assets.setFlag(this.usedMask, true, 1 << index);
        this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 2);
    }

    private void openDoor(byte index) {
        // Only door indices 0 to 9 are valid. Larger values are logged and ignored.
        if (index >= 10) {
            System.out.println("\u95e8\u811a\u672c\u53f7\u8d85\u754c\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
            return;
        }

        SoundManager.play(2);
        this.openedDoors = Assets.setFlag(this.openedDoors, true, 1 << index);
        this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 16);
        System.out.println(new StringBuffer("\u7b2c ").append(index).append(" \u95e8\u5df2\u7ecf\u6253\u5f00").toString());
    }

    //玩家血条加血
    private void healFromVial(Actor actor, byte vial) {
        // For example, health 15 plus variant 1 (10) is capped at 20.
        actor.stats[4] += this.healthBonus[vial];
        if (actor.stats[4] > 20) {
            actor.stats[4] = 20;
        }

        this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 4);
        System.out.println(new StringBuffer("\u4e3b\u89d2\u5df2\u7ecf\u52a0\u4e86").append(vial)
                .append("\u53f7\u74f6\u7684\u8840").toString());
    }

    private void applyKnockback(Actor actor, int pushX, int pushY) {
        actor.stats[1] = 0;
        // Pushed against its own facing. hitLayer turns targets to face the attacker, so they move
        // along the attacker's facing.
        actor.vx = (actor.facing == 2 ? -1 : 1) * pushX;
        actor.vy = pushY;
        System.out.println("\u7cbe\u7075\u53d7\u4f24");
        int anim = 4;
        switch (actor.type) {
            case 0:
                // The hero gets 19 frames of invulnerability, and the health bar repaints while
                // health is 0 or more.
                actor.stats[3] = 19;
                if (actor.stats[4] < 0) {
                    System.out.println("ddd");
                }

                if (actor.stats[4] >= 0) {
                    this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 4);
                }
                break;
            case 4:
                anim = 2;
                actor.vy = 0;
                actor.timer = 3;
                break;
            case 19:
                // Type 19 dies from any hit, then shares animation 0 with the types below.
                actor.stats[4] = -1;
            case 5:
            case 20:
            case 23:
            case 30:
                anim = 0;
                break;
            case 22:
            case 27:
                // Types 22 and 27 get no vertical push and a 3-frame recovery, then share
                // animation 3 with type 29.
                actor.timer = 3;
                actor.vy = 0;
            case 29:
                anim = 3;
                break;
            case 25:
                // A guarding type 25 answers with its guard action 9 instead of the hurt state.
                if ((1 << actor.state & 0x158) == 0) {
                    this.applyActionTable(actor, 9, 0);
                    return;
                }

                anim = 5;
                break;
            default:
                break;
        }

        // State 4 is the hurt state every enemy update handles.
        actor.state = 4;
        actor.setAnimation(anim, 0);
    }

    private boolean isOutsideBox(Actor actor, boolean near, int left, int right, int up, int down) {
        // near passes keep 0, so an actor is dropped on its first frame outside. Otherwise it
        // keeps a 50-frame grace.
        int keep = near ? 0 : 50;
        return this.isOffCamera(actor, this.camera, keep, left, right, up, down);
    }

    private boolean isOffScreen(Actor actor, boolean near) {
        int left = this.cameraTileX;
        int right = this.cameraTileX;
        int up = Integer.MAX_VALUE;
        // The window is unlimited upward. Below it, the hero gets cameraTileY - 4 tiles, other
        // actors cameraTileY, and near mode cameraTileY - 5.
        int down = near ? this.cameraTileY - 5 : (actor.type == 0 ? this.cameraTileY - 4 : this.cameraTileY);
        int keep = near ? 0 : 50;
        return this.isOffCamera(actor, this.camera, keep, left, right, up, down);
    }

    private boolean isOffCamera(Actor actor, Camera view, int keep, int left, int right, int up, int down) {
        if (!this.inRect(actor, Assets.floorDiv(view.getCenterX(), stage.tileWidth),
                Assets.floorDiv(view.getCenterY(), stage.tileHeight), left, right, up, down)) {
            // Outside the window the hero counts at once. Others count only when their stats[0]
            // grace runs out: from 50, that is 50 frames outside in a row. Coming back inside
            // restores the grace.
            if (actor.type == 0 || --actor.stats[0] <= 0) {
                return true;
            }

            return false;
        } else {
            actor.stats[0] = (byte) keep;
            return false;
        }
    }

    private boolean inRect(Actor actor, int centerX, int centerY, int left, int right, int up, int down) {
        // floorDiv keeps tiles correct for negative pixel positions.
        return Assets.inRange(Assets.floorDiv(actor.x, stage.tileWidth), Assets.floorDiv(actor.y, stage.tileHeight),
                centerX - left, centerY - up, centerX + right, centerY + down);
    }

    /**
     * Sets state, velocity, timer and animation from the row of this type's table whose state
     * matches action. Values of -1 keep the current field.
     */
    private boolean applyActionTable(Actor actor, int action, int frame) {
        actor.stats[1] = 0;
        int dir = actor.facing == 2 ? 1 : -1;
        int table = 0;
        int row = 0;
        // A type not listed here uses table 0.
        switch (actor.type) {
            case 2:
                table = 0;
                break;
            case 4:
                table = 2;
                break;
            case 5:
                table = 1;
                break;
            case 6:
                table = 3;
                break;
            case 19:
                table = 4;
                break;
            case 20:
                table = 5;
                break;
            case 22:
                table = 7;
                break;
            case 23:
                table = 6;
                break;
            case 25:
                table = 8;
                break;
            case 27:
                table = 9;
                break;
            case 29:
                table = 10;
                break;
            case 30:
                table = 11;
                break;
            default:
                break;
        }

        // The action must exist in the table. Otherwise the search runs past the last row and
        // throws ArrayIndexOutOfBoundsException.
        while (this.actionTable[table][row][0] != action) {
            ++row;
        }

        actor.state = (byte) (this.actionTable[table][row][0] != -1 ? this.actionTable[table][row][0] : actor.state);
        // Speeds are stored for facing 2 and mirrored by dir. For example, type 29 with action 2
        // gets vx ±320, vy hopImpulse, timer 0, animation 2.
        actor.vx = this.actionTable[table][row][1] != -1 ? this.actionTable[table][row][1] * dir : actor.vx;
        actor.vy = this.actionTable[table][row][2] != -1 ? this.actionTable[table][row][2] : actor.vy;
        actor.timer = (short) (this.actionTable[table][row][3] != -1 ? this.actionTable[table][row][3] : actor.timer);
        actor.setAnimation(this.actionTable[table][row][4], frame);
        return true;
    }

    /**
     * Enemy update for layer 5. Stunned enemies only count down. Off-screen ones are removed, and
     * dead ones are killed; neither acts or hurts any more. Types 22 and 5 are never killed by
     * health here.
     */
    private void updateEnemy(Actor actor) {
        if (actor.stats[1] > 0) {
            --actor.stats[1];
            return;
        }

        // On normal levels an off-screen enemy is removed before any death check. On magma levels
        // death is checked first, and an enemy below the magma is removed without drops.
        if (!this.verticalScroll) {
            if (!this.isOffScreen(actor, false)) {
                if (actor.type != 22 && actor.type != 5 && actor.stats[4] < 0) {
                    SoundManager.play(0);
                    this.killEnemy(actor);
                    return;
                }
            } else {
                this.stage.removeActor(5, actor);
                return;
            }
        } else if (actor.type != 22 && actor.type != 5 && actor.stats[4] < 0) {
            SoundManager.play(0);
            this.killEnemy(actor);
            return;
        } else if (this.isOffScreen(actor, false) || actor.y + (actor.getHeight() >> 1) > this.scrollFloor) {
            this.stage.removeActor(5, actor);
            return;
        }

        switch (actor.type) {
            case 2:
                this.updateChaser(actor);
                break;
            case 4:
                this.updateRunner(actor);
                break;
            case 5:
                if (this.updateDropper(actor)) {
                    return;
                }
                break;
            case 6:
                this.updateRoller(actor);
                break;
            case 19:
                this.updateTurret(actor);
                break;
            case 20:
                this.updateBurstShooter(actor);
                break;
            case 22:
                this.updateSwingDummy(actor);
                break;
            case 23:
                this.updateSpawner(actor);
                break;
            case 25:
                this.updateSlider(actor);
                break;
            case 27:
                this.updateFlyer(actor);
                break;
            case 29:
                this.updateHopper(actor);
                break;
            case 30:
                this.updateKicker(actor);
                break;
            default:
                break;
        }

        // After acting, each enemy except type 35 hurts the hero with box 4: stun 2, damage 2,
        // push 6 back and 6 up. The enemy then pauses 2 frames.
        if (actor.type != 35 && this.hitLayer(actor, 3, 2, 2, 6, -6, 4)) {
            actor.stats[1] = 2;
        }
    }

    private void updateHopper(Actor actor) {
        // Hurt recovery (7) returns to row 2 when its timer hits 0.
        switch (actor.state) {
            case 7:
                this.tickAndGo(actor, 2);
                break;
            default:
                break;
        }

        switch (actor.state) {
            case 0:
                if (actor.playOnce()) {
                    // stats[8] counts down once per landing. Below 0 the hopper turns and resets
                    // it to 1, so after that it turns after every second landing.
                    if (actor.stats[8] < 0) {
                        actor.turn(2);
                        actor.stats[8] = 1;
                    }

                    this.applyActionTable(actor, 2, 0);
                    return;
                }
                return;
            case 2:
                actor.loopFrames(2, Integer.MAX_VALUE);
                this.fallUntilLanded(actor);
                // Rising until vy turns positive, then the falling row.
                if (actor.vy > 0) {
                    this.applyActionTable(actor, 3, 0);
                    return;
                }
                return;
            case 3:
                actor.loop();
                if (this.fallUntilLanded(actor)) {
                    --actor.stats[8];
                    return;
                }
                return;
            case 4:
                actor.loop();
                if (Assets.hasFlag(this.stage.move(actor, null, false), 57)) {
                    this.applyActionTable(actor, 7, 0);
                    break;
                }
                this.applyActionTable(actor, 3, 0);
                break;
            case 7:
                this.stage.move(actor, null, false);
                break;
            default:
                return;
        }

        // Hurt and recovery states fall under gravity here. The others return earlier.
        actor.vy += Timing.GRAVITY;
    }

    private void updateFlyer(Actor actor) {
        switch (actor.state) {
            case 0:
                // Patrols, turning at walls, until its 15-frame timer fires the wind-up (8) toward
                // the hero.
                this.turnAtWalls(actor);
                if (this.tickAndGo(actor, 8)) {
                    this.faceHero(actor);
                    return;
                }
                break;
            case 4:
                this.stage.move(actor, null, false);
                this.tickAndGo(actor, 0);
                break;
            case 8:
                if (actor.playOnce()) {
                    // The frame where the wind-up ended is kept for the reverse play in state 9.
                    this.savedFrame = actor.frame;
                    this.applyActionTable(actor, 10, 0);
                    return;
                }
                break;
            case 9:
                actor.playReverse();
                this.tickAndGo(actor, 0);
                return;
            case 10:
                if (actor.playOnce()) {
                    // Fires a type-28 shot 15 pixels ahead, then plays the wind-up backward for 35
                    // frames before patrolling again.
                    this.spawnShotAt(actor.x + (actor.facing == 2 ? 15 : -15), actor.y, actor.facing,
                            this.shotDamage[actor.stats[6]], 28);
                    this.applyActionTable(actor, 9, this.savedFrame);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void updateSlider(Actor actor) {
        boolean waited = false;
        switch (actor.state) {
            case 7:
                waited = this.tickAndGo(actor, 0);
                break;
            default:
                break;
        }

        switch (actor.state) {
            case 0:
                this.stage.move(actor, null, false);
                actor.vy += Timing.GRAVITY;
                // Walking away from the hero triggers the turn animation (10) first.
                if (!this.isFacing(actor, 3)) {
                    this.applyActionTable(actor, 10, 0);
                    actor.turn(2);
                    return;
                }

                // Outside the boss scene it only counts down while the hero is in its sight box.
                if (GameCanvas.subState != 7 && !this.heroInFront(actor)) {
                    return;
                }

                this.tickAndGo(actor, 6);
                // In the boss scene a kind-5 spark appears at the top of the view one frame before
                // it shoots. The spark sets sparkIndex, the key the boss-scene hero needs to jump.
                if (actor.timer == 1 && GameCanvas.subState == 7) {
                    this.spawnEffect(this.camera.scrollX + (GameCanvas.viewWidth >> 1) << 6,
                            this.camera.scrollY + 20 << 6, (byte) 5, 2);
                    return;
                }
                return;
            case 3:
                if (this.fallUntilLanded(actor)) {
                    this.applyActionTable(actor, 7, 0);
                    return;
                }
                return;
            case 4:
                actor.playOnce();
                if (Assets.hasFlag(this.stage.move(actor, null, false), 57)) {
                    this.applyActionTable(actor, 7, 0);
                    break;
                }
                this.applyActionTable(actor, 3, 0);
                break;
            case 6:
                if (actor.playOnce()) {
                    // Shoots a type-26 returning shot from its box 3, then waits 20 frames (row
                    // 8).
                    this.spawnShotAt(actor.x + actor.boxes.boxX(3), actor.y + actor.boxes.boxY(3), actor.facing,
                            this.shotDamage[actor.stats[6]], 26);
                    this.applyActionTable(actor, 8, 0);
                    return;
                }
                return;
            case 7:
                if (!waited) {
                    this.stage.move(actor, null, false);
                    break;
                }
                return;
            case 8:
                this.tickAndGo(actor, 0);
                return;
            case 9:
                this.stage.move(actor, null, false);
                this.tickAndGo(actor, 0);
                return;
            case 10:
                if (actor.playOnce()) {
                    this.applyActionTable(actor, 0, 0);
                    return;
                }
                return;
            default:
                return;
        }

        actor.vy += Timing.GRAVITY;
    }

    /**
     * Waits for the hero, then repeats wind-up, release and reverse while charges (param) last.
     * Each release spawns an enemy from template 22.
     */
    private void updateSpawner(Actor actor) {
        switch (actor.state) {
            case 0:
                if (this.heroInFront(actor)) {
                    this.applyActionTable(actor, 8, 0);
                    // A timer of -1 makes state 8 play at once: the countdown passes at the first
                    // check and tickAndGo never fires on negative timers.
                    actor.timer = -1;
                    return;
                }
                break;
            case 4:
                this.applyActionTable(actor, 0, 0);
                break;
            case 8:
                if (actor.param > 0 && actor.timer-- < 0 && actor.playOnce()) {
                    // The wind-up's last frame is kept so the reverse (9) starts from the same
                    // pose.
                    actor.stats[9] = actor.frame;
                    this.applyActionTable(actor, 10, 0);
                    return;
                }
                break;
            case 9:
                if (actor.playReverse()) {
                    this.tickAndGo(actor, 8);
                    return;
                }
                break;
            case 10:
                if (actor.timer-- < 0) {
                    // One charge per spawn. With param at 0 the spawner idles in state 8.
                    --actor.param;
                    this.spawnEnemy(actor.x + (actor.facing == 2 ? 14 : -14), actor.y - 10, actor.facing, 22, 0, 0);
                    this.applyActionTable(actor, 9, actor.stats[9]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void spawnEnemy(int x, int y, byte facing, int template, int tileX, int tileY) {
        // x and y are pixels. Stats come from typeTable before the position is set, and spawned
        // enemies always go into layer 5.
        Actor actor = this.stage.templates[template].copy();
        this.applyTypeStats(actor);
        actor.setPosition(x << 6, y << 6);
        if (facing == 6) {
            actor.turn(2);
        }

        switch (actor.type) {
            case 4:
                actor.tileX = (short) tileX;
                actor.tileY = (short) tileY;
                this.applyActionTable(actor, 0, 0);
                break;
            case 5:
                actor.stats[0] = 50;
                // Type 5 starts rolling with stats[6] = 1, so its shots would use shotDamage[1] =
                // 3.
                this.applyActionTable(actor, 1, 0);
                actor.stats[6] = 1;
                break;
            case 6:
                this.faceHero(actor);
                this.applyActionTable(actor, 1, 0);
                break;
            case 22:
                this.applyActionTable(actor, 0, 0);
                break;
            case 25:
                actor.stats[0] = 50;
                this.applyActionTable(actor, 0, 0);
                break;
            case 35:
                // Type 35 moves at 3072 fixed units per frame, with timer = magmaRepeat.
                actor.vx = 3072;
                actor.timer = (short) this.magmaRepeat;
                break;
            default:
                break;
        }

        this.stage.addActor(5, actor);
    }

    private void turnAtWalls(Actor actor) {
        // Mask 6 in the move result means a wall, the same test patrol uses.
        if (Assets.hasFlag(this.stage.moveEdgeCheck(actor, null, false, true, false), 6)) {
            actor.vx = -actor.vx;
            actor.turn(2);
        }
    }

    /**
     * Idle 5 frames toward the hero, then walk. Sighting the hero starts wind-up 8, which throws a
     * type-24 shot and walks 10 frames (7) before walking normally again.
     */
    private void updateSwingDummy(Actor actor) {
        switch (actor.state) {
            case 0:
                this.tickAndGo(actor, 1);
                this.faceHero(actor);
                return;
            case 1:
                actor.loop();
                this.turnAtWalls(actor);
                if (this.heroInFront(actor)) {
                    this.applyActionTable(actor, 8, 0);
                    this.faceHero(actor);
                    return;
                }
                break;
            case 4:
                this.stage.move(actor, null, false);
                this.tickAndGo(actor, 1);
                // A hurt dummy with health below 0 falls away over 35 frames via fallAndExpire,
                // since updateEnemy never kills type 22 by health.
                if (actor.stats[4] < 0) {
                    this.applyActionTable(actor, 5, 0);
                    return;
                }
                break;
            case 5:
                this.fallAndExpire(actor);
                break;
            case 6:
                if (actor.playOnce()) {
                    this.spawnShotAt(actor.x + (actor.facing == 2 ? 14 : -14), actor.y + 5, actor.facing,
                            this.shotDamage[actor.stats[6]], 24);
                    this.applyActionTable(actor, 7, 0);
                    return;
                }
                break;
            case 7:
                actor.loop();
                this.turnAtWalls(actor);
                this.tickAndGo(actor, 1);
                return;
            case 8:
                if (actor.playOnce()) {
                    this.applyActionTable(actor, 6, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void updateBurstShooter(Actor actor) {
        switch (actor.state) {
            case 0:
                if (this.heroInFront(actor)) {
                    // The row-0 timer is 0, so sighting the hero starts the wind-up (8) at once.
                    this.tickAndGo(actor, 8);
                    return;
                }
                break;
            case 4:
                this.applyActionTable(actor, 0, 0);
                break;
            case 6:
                // Fires every 4 frames once the shot animation finishes. stats[9] shots per burst,
                // from param, and at least one even when param is 0.
                if (--actor.timer < 0 && actor.playOnce()) {
                    --actor.stats[9];
                    actor.timer = 4;
                    this.spawnShotAt(actor.x + (actor.facing == 2 ? 14 : -14), actor.y - 10, actor.facing,
                            this.shotDamage[actor.stats[6]], 21);
                    if (actor.stats[9] <= 0) {
                        this.applyActionTable(actor, 8, 0);
                        return;
                    }
                }
                break;
            case 8:
                if (actor.timer-- < 0 && actor.playOnce()) {
                    // A burst of param shots begins, facing the hero.
                    actor.stats[9] = actor.param;
                    this.applyActionTable(actor, 6, 0);
                    this.faceHero(actor);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void updateTurret(Actor actor) {
        switch (actor.state) {
            case 0:
                this.tickAndGo(actor, 6);
                return;
            case 6:
                if (actor.playOnce()) {
                    this.spawnShotAt(actor.x + (actor.facing == 2 ? 14 : -14), actor.y - 1, actor.facing,
                            this.shotDamage[actor.stats[6]], 3);
                    this.applyActionTable(actor, 0, 0);
                    // Wait between shots is 15 * param frames, for example 45 for param 3. Param 0
                    // makes it fire again on the next frame.
                    actor.timer *= actor.param;
                }
                break;
            default:
                break;
        }
    }

    private void updateChaser(Actor actor) {
        boolean waited = false;
        switch (actor.state) {
            case 6:
                waited = this.tickAndGo(actor, 9);
                break;
            case 7:
                waited = this.tickAndGo(actor, 0);
                break;
            default:
                break;
        }

        switch (actor.state) {
            case 0:
                // Each return to 0 faces the hero and starts the 15-frame shooting state 6.
                this.faceHero(actor);
                this.applyActionTable(actor, 6, 0);
                this.patrol(actor);
                return;
            case 1:
                actor.loop();
                this.patrol(actor);
                return;
            case 3:
                this.fallUntilLanded(actor);
                return;
            case 4:
                if (!waited) {
                    actor.playOnce();
                }

                if (Assets.hasFlag(this.stage.move(actor, null, false), 57)) {
                    this.applyActionTable(actor, 7, 0);
                } else {
                    this.applyActionTable(actor, 3, 0);
                }

                actor.vy += Timing.GRAVITY;
                return;
            case 5:
                // The split copy bounces twice (stepSpin), then blinks for 10 frames (row 10).
                if (this.stepSpin(actor)) {
                    this.applyActionTable(actor, 10, 0);
                    actor.stats[3] = (byte) actor.timer;
                    return;
                }
                break;
            case 6:
                actor.setAnimation(6, 0);
                // Fires once when the timer reaches 10, switching to the firing frame. At 0 the
                // first switch moves on to wandering (9).
                if (actor.timer == 10) {
                    this.spawnShotAt(actor.x + (actor.facing == 2 ? 26 : -26), actor.y - 10, actor.facing,
                            this.shotDamage[actor.stats[6]], 3);
                    actor.setAnimation(6, 1);
                }

                this.patrol(actor);
                return;
            case 7:
                if (!waited) {
                    this.stage.move(actor, null, false);
                    actor.vy += Timing.GRAVITY;
                    return;
                }
                break;
            case 8:
                actor.loop();
                if (actor.timer > 0) {
                    --actor.timer;
                } else {
                    this.applyActionTable(actor, 0, 0);
                }

                this.patrol(actor);
                return;
            case 9:
                // Wanders 15 frames, turning with a 20% chance per frame, then walks toward the
                // hero.
                if (actor.timer > 0) {
                    --actor.timer;
                    if (Assets.random(0, 99) < 20) {
                        actor.turn(2);
                    }
                } else {
                    this.faceHero(actor);
                    this.applyActionTable(actor, 1, 0);
                }

                this.patrol(actor);
                return;
            case 10:
                if (actor.timer > 0) {
                    --actor.timer;
                    --actor.stats[3];
                    actor.visible = actor.stats[3] % 2 == 0;
                    if (Assets.random(0, 99) < 20) {
                        actor.turn(2);
                        return;
                    }
                    break;
                }

                // After blinking it becomes a runner (template 4) and a roller (template 6) at its
                // position and is removed.
                this.patrol(actor);
                this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 3, actor.facing);
                this.spawnEnemy(actor.x, actor.y, actor.facing, 4, actor.tileX, actor.tileY);
                this.spawnEnemy(actor.x, actor.y, actor.facing, 6, 0, 0);
                this.stage.removeActor(5, actor);
                break;
            default:
                break;
        }
    }

    private void updateRunner(Actor actor) {
        switch (actor.state) {
            case 0:
                // A runner's timer (40) turning it around also clears extras[0], so it may shoot
                // again.
                if (this.tickAndGo(actor, 0)) {
                    actor.vx = -actor.vx;
                    actor.turn(2);
                    actor.extras[0] = 0;
                }
                break;
            case 7:
                this.tickAndGo(actor, 0);
                break;
            default:
                break;
        }

        switch (actor.state) {
            case 0:
                actor.loop();
                this.turnAtWalls(actor);
                if (actor.extras[0] == 0 && this.heroInFront(actor)) {
                    this.applyActionTable(actor, 6, 0);
                    return;
                }
                break;
            case 4:
                this.stage.move(actor, null, false);
                actor.loop();
                // Hurt (4) moves with its knockback until the 3-frame timer moves it to 7, which
                // after 3 more frames returns to walking.
                this.tickAndGo(actor, 7);
                break;
            case 6:
                // Fires while on animation frame 3, 33 pixels ahead. After the animation it walks
                // with extras[0] = 1, so it does not shoot again until it turns.
                if (actor.frame == 3) {
                    this.spawnShotAt(actor.x + (actor.facing == 2 ? 33 : -33), actor.y - 9, actor.facing,
                            this.shotDamage[actor.stats[6]], 3);
                }

                if (actor.playOnce()) {
                    this.applyActionTable(actor, 0, 0);
                    actor.extras[0] = 1;
                    return;
                }
                break;
            case 7:
                actor.loop();
                return;
            default:
                break;
        }
    }

    private void updateRoller(Actor actor) {
        switch (actor.state) {
            case 1:
                actor.loop();
                actor.vy += Timing.GRAVITY;
                int result;
                // Rolls until it leaves the ground (falls, row 3).
                if (!Assets.hasFlag(result = this.stage.move(actor, null, false), 57)) {
                    this.applyActionTable(actor, 3, 0);
                    return;
                }

                // A wall hit sets health to -1, so updateEnemy kills it on the next frame.
                if (Assets.hasFlag(result, 6)) {
                    actor.stats[4] = -1;
                    return;
                }
                break;
            case 3:
                actor.vy += Timing.GRAVITY;
                if (Assets.hasFlag(this.stage.move(actor, null, false), 57)) {
                    this.applyActionTable(actor, 1, 0);
                }
                break;
            default:
                break;
        }
    }

    private boolean updateDropper(Actor actor) {
        boolean waited = false;
        switch (actor.state) {
            case 8:
                waited = this.tickAndGo(actor, 6);
                break;
            default:
                break;
        }

        switch (actor.state) {
            case 1:
                actor.loop();
                this.patrol(actor);
                // Walks and turns around every 25 frames. patrol switches to 8 when the hero is in
                // its sight box.
                if (actor.timer <= 0) {
                    actor.turn(2);
                    this.applyActionTable(actor, 1, 0);
                    break;
                }

                --actor.timer;
                break;
            case 3:
                actor.vy += Timing.GRAVITY;
                // Falls until it lands, then walks again.
                if (Assets.hasFlag(this.stage.move(actor, null, false), 57)) {
                    this.applyActionTable(actor, 1, 0);
                }
                break;
            case 4:
                this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 3, actor.facing);
                this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 4, actor.facing);
                this.stage.removeActor(5, actor);
            case 8:
                actor.loop();
                // State 8 rises slowly (vy -128) for 10 frames, then dives (6).
                this.stage.move(actor, null, false);
                break;
            case 6:
                if (!waited) {
                    actor.loop();
                }

                // true means it exploded and was removed, so updateEnemy must return before its
                // own hit check.
                return this.explodeOnImpact(actor);
            default:
                break;
        }

        return false;
    }

    private boolean explodeOnImpact(Actor actor) {
        actor.vy += Timing.GRAVITY;
        int result = this.stage.move(actor, null, false);
        // Explodes on hitting the hero (stun 2, damage 4) or a wall. Otherwise it stops diving
        // once its 8-frame timer is out and it no longer faces the hero.
        if (!this.hitLayer(actor, 3, 2, 4, 6, -6, 4) && !Assets.hasFlag(result, 6)) {
            if (--actor.timer <= 0 && !this.isFacing(actor, 3)) {
                this.applyActionTable(actor, 1, 0);
            }

            return false;
        }

        this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 3, actor.facing);
        this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 4, actor.facing);
        this.stage.removeActor(5, actor);
        return true;
    }

    private void updateKicker(Actor actor) {
        switch (actor.state) {
            case 0:
            case 8:
                // Kicks while charges (param) remain and the hero is in front. Each kick spawns a
                // dropper (template 5) 20 pixels ahead.
                if (actor.param > 0 && this.heroInFront(actor)) {
                    --actor.param;
                    this.applyActionTable(actor, 9, 0);
                    return;
                }
                break;
            case 4:
                this.applyActionTable(actor, 0, 0);
                break;
            case 9:
                if (actor.playOnce()) {
                    this.applyActionTable(actor, 10, 0);
                    return;
                }
                break;
            case 10:
                if (actor.playOnce()) {
                    this.spawnEnemy(actor.x + (actor.facing == 2 ? 20 : -20), actor.y, actor.facing, 5, 0, 0);
                    this.applyActionTable(actor, 8, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void faceHero(Actor actor) {
        if (!this.isFacing(actor, 3)) {
            actor.turn(2);
        }
    }

    /**
     * True when the actor faces the first actor in the given layer. Facing 6 looks toward smaller
     * x and facing 2 toward larger x. faceHero uses this to make the actor face that actor.
     */
    private boolean isFacing(Actor actor, int layer) {
        // Index 0 of the layer is treated as the target. For layer 3 that is the first actor added
        // there.
        Actor target = this.stage.layers[layer][0];
        if (actor.facing == 6 && actor.fixedX > target.fixedX || actor.facing == 2 && actor.fixedX <= target.fixedX) {
            return true;
        }
        return false;
    }

    /**
     * Fires the action when the timer is exactly 0, and otherwise counts down only positive
     * timers. A negative timer, such as the -1 set in updateSpawner, never fires here.
     */
    private boolean tickAndGo(Actor actor, int action) {
        if (actor.timer == 0) {
            this.applyActionTable(actor, action, 0);
            return true;
        } else {
            if (actor.timer > 0) {
                --actor.timer;
            }

            return false;
        }
    }

    private void patrol(Actor actor) {
        // Gravity, move, then: no ground gives the falling row 3, and a wall turns the actor and
        // restarts row 1.
        actor.vy += Timing.GRAVITY;
        int result = this.stage.move(actor, null, false);
        if (!Assets.hasFlag(result, 57)) {
            this.applyActionTable(actor, 3, 0);
        } else if (Assets.hasFlag(result, 6)) {
            actor.turn(2);
            this.applyActionTable(actor, 1, 0);
        }

        switch (actor.type) {
            case 5:
                if (this.heroInFront(actor)) {
                    this.applyActionTable(actor, 8, 0);
                }
                break;
            default:
                break;
        }
    }

    private boolean boxTouchesLayer(Actor actor, int box, int flag, int layer, int targetBox) {
        // The box flag must equal flag exactly, so an inactive box never counts.
        if (actor.boxes.flags[box] != flag) {
            return false;
        } else {
            return this.stage.overlapsAny(actor, box, this.stage.layers[layer], targetBox, false);
        }
    }

    private boolean heroInFront(Actor actor) {
        // The sight box is box 3 with flag 4, tested against box 0 of layer-3 actors.
        return this.boxTouchesLayer(actor, 3, 4, 3, 0);
    }

    private boolean fallUntilLanded(Actor actor) {
        // Lands into row 0 of the type's table and reports it.
        boolean landed = false;
        actor.vy += Timing.GRAVITY;
        if (Assets.hasFlag(this.stage.move(actor, null, false), 57)) {
            this.applyActionTable(actor, 0, 0);
            landed = true;
        }

        return landed;
    }

    private void killEnemy(Actor actor) {
        switch (actor.type) {
            case 2:
                // A type-2 enemy with param splits into a bouncing copy instead of dying and drops
                // nothing.
                if (actor.param != 0) {
                    this.spawnSplitEnemy(actor.fixedX, actor.fixedY, actor.facing, actor.tileX, actor.tileY);
                    this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 3, actor.facing);
                    this.stage.removeActor(5, actor);
                    return;
                }
            // Cases fall through: most types show a burst (kind 3) and falling debris (kind 4),
            // type 20 only debris, and types 6, 23, 27 and 30 only the burst.
            case 4:
            case 19:
            case 25:
            case 29:
                this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 3, actor.facing);
            case 20:
                this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 4, actor.facing);
                break;
            case 6:
            case 23:
            case 27:
            case 30:
                this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 3, actor.facing);
                break;
            default:
                break;
        }

        // Loot roll: under 15 vial 0, under 40 vial 1, under 60 vial 2, else nothing. With 0 lives
        // left, a life item replaces the vial.
        int roll = Assets.random(0, 100);
        int drop;
        if (roll < 15) {
            drop = 0;
        } else if (roll < 40) {
            drop = 1;
        } else if (roll < 60) {
            drop = 2;
        } else {
            drop = 3;
        }

        if (drop < 3) {
            if (hero.stats[9] <= 0) {
                this.spawnLifeItem(actor.fixedX, actor.fixedY);
            } else {
                this.spawnVial(actor.fixedX, actor.fixedY, drop);
            }
        }

        this.stage.removeActor(5, actor);
    }

    private void spawnSplitEnemy(int x, int y, int facing, int tileX, int tileY) {
        // x and y are fixed units. The copy keeps the template's stats, because applyTypeStats is
        // not called.
        Actor actor = this.stage.templates[2].copy();
        if (facing == 6) {
            actor.turn(2);
        }

        actor.tileX = (short) tileX;
        actor.tileY = (short) tileY;
        actor.setPosition(x, y);
        this.stage.addActor(5, actor);
        this.applyActionTable(actor, 5, 0);
        // Launched with row 5 of table 0 (vx -192, vy 832 in the facing direction), adjusted by
        // the fixed-point cos and sin of 5760.
        actor.vx += Fixed.mul(Fixed.cos(5760), actor.vx);
        actor.vy = -Fixed.mul(Fixed.sin(5760), actor.vy);
    }

    /**
     * x and y are in pixels. Base speed is 448 (7 pixels per tick), and type 26 uses fastSpeed (18
     * pixels). Damage is kept in extras[damageSlot]. One step runs at once without terrain checks,
     * so the shot appears ahead of the shooter.
     */
    private void spawnShotAt(int x, int y, int facing, int damage, int template) {
        Actor shot;
        (shot = this.stage.templates[template].copy()).setPosition(x << 6, y << 6);
        boolean left = facing == 6;
        shot.vx = left ? -448 : 448;
        if (left) {
            shot.turn(2);
        }

        shot.extras[damageSlot] = (byte) damage;
        this.stage.addActor(6, shot);
        switch (shot.type) {
            case 21:
                // Type 21 is lobbed upward, and type 28 moves 3 frames before stopping in
                // updateBlastStep.
                shot.vy = -768;
                break;
            case 26:
                shot.vx = facing == 6 ? -fastSpeed : fastSpeed;
                break;
            case 28:
                shot.timer = 2;
                break;
            default:
                break;
        }

        this.stepProjectile(shot, false);
    }

    private void updateProjectile(Actor shot) {
        this.stepProjectile(shot, true);
    }

    private void stepProjectile(Actor shot, boolean checkTerrain) {
        boolean done = false;
        switch (shot.type) {
            case 3:
                // Type 3 flies straight and ends on terrain.
                done = this.stepShot(shot, checkTerrain);
                break;
            case 21:
                done = this.updateDropStep(shot);
                break;
            case 24:
                done = this.updateSpitStep(shot);
                break;
            case 26:
                done = updateFlyStep(shot);
                break;
            case 28:
                done = this.updateBlastStep(shot);
                break;
            default:
                break;
        }

        // Shots hurt layer-3 actors: stun 3, push 5 right and 5 up. Type 26 survives a hit and
        // pauses for shotStun. Other types end.
        if (this.hitLayer(shot, 3, shotStun + 1, shot.extras[damageSlot], shotPushX, shotPushY, 4)) {
            if (shot.type != 26) {
                done = true;
            } else {
                shot.stats[1] = (byte) shotStun;
            }
        }

        // Type 26 is never culled off-screen; it ends only when updateFlyStep reports it came back
        // at full speed. Other shots go when off-screen, using the tighter window on magma levels.
        if (done || shot.type != 26 && this.isOffScreen(shot, this.verticalScroll)) {
            this.stage.removeActor(6, shot);
        }
    }

    private boolean updateBlastStep(Actor shot) {
        shot.loop();
        // The blast shot drops for 3 frames, stops for 5, then launches at -1792 facing left or
        // 896 facing right.
        switch (shot.state) {
            case 0:
                shot.vy += Timing.GRAVITY;
                if (shot.timer-- < 0) {
                    shot.vy = 0;
                    shot.vx = 0;
                    shot.timer = 4;
                    shot.changeAnimation(1);
                    shot.state = 6;
                }
                break;
            case 6:
                if (shot.timer-- < 0) {
                    shot.vy = 0;
                    shot.vx = shot.facing == 6 ? -1792 : 896;
                    shot.state = 7;
                }
                break;
            default:
                break;
        }

        return this.stepShot(shot, true);
    }

    private static boolean updateFlyStep(Actor shot) {
        // Paused while stats[1] counts down after a hit.
        if (shot.stats[1] > 0) {
            --shot.stats[1];
            return false;
        }

        shot.loop();
        // Returning shot: vx shifts against the facing by GRAVITY each frame. For example,
        // starting at +1152 facing 2, it slows, reverses and ends once it reaches -1152. It
        // ignores terrain.
        shot.vx += (shot.facing == 2 ? -1 : 1) * Timing.GRAVITY;
        if (shot.facing == 2 && shot.vx <= -fastSpeed || shot.facing == 6 && shot.vx >= fastSpeed) {
            return true;
        }

        shot.applyVelocity();
        return false;
    }

    private boolean stepShot(Actor shot, boolean checkTerrain) {
        boolean hit = false;
        // Mask 71 ends the shot with a burst (kind 3 for type 28) or a spark (kind 2).
        if (checkTerrain && Assets.hasFlag(this.stage.move(shot, null, false), 71)) {
            hit = true;
            byte kind;
            if (shot.type == 28) {
                kind = 3;
            } else {
                kind = 2;
            }

            this.spawnEffect(shot.fixedX, shot.fixedY, kind, shot.facing);
        }

        return hit;
    }

    private boolean updateSpitStep(Actor shot) {
        // Falls along an arc and ends on terrain.
        shot.vy += Timing.GRAVITY;
        return this.stepShot(shot, true);
    }

    private boolean updateDropStep(Actor shot) {
        boolean done = false;
        switch (shot.state) {
            case 0: {
                shot.vy += Timing.GRAVITY;
                // vy before moving is kept, because the move can change it.
                shot.prev[0] = shot.vy;
                int result;
                if (Assets.hasFlag(result = this.stage.move(shot, null, false), 6)) {
                    done = true;
                    this.spawnEffect(shot.fixedX, shot.fixedY, (byte) 3, shot.facing);
                    return done;
                }

                // A floor hit sends it back up at the same speed for one frame of animation 1, so
                // it bounces until it hits a wall, the hero or leaves the screen.
                if (Assets.hasFlag(result, 65)) {
                    shot.vy = -shot.prev[0];
                    shot.changeAnimation(1);
                    shot.state = 2;
                }
                return done;
            }
            case 2:
                shot.changeAnimation(0);
                shot.state = 0;
                break;
            default:
                return done;
        }

        return done;
    }

    private void spawnAfterimage(Actor actor, int life) {
        Actor ghost;
        (ghost = actor.copy()).timer = (short) (life << 1);
        ghost.visible = false;
        --ghost.depth;
        this.stage.addActor(8, ghost);
    }

    private void updateAfterimage(Actor ghost) {
        if (ghost.timer > 0) {
            // Toggles every frame: life 3 gives 6 frames, visible on every second one.
            ghost.visible = !ghost.visible;
            --ghost.timer;
        } else {
            this.stage.removeActor(8, ghost);
        }
    }

    private void clearAfterimages() {
        for (int i = this.stage.layers[8].length - 1; i >= 0; --i) {
            this.stage.removeActor(8, this.stage.layers[8][i]);
        }
    }

    private void spawnFromGrid(int x, int y, int index) {
        // Index 0 to 3 picks a corner of a 20-pixel square: 0 (0,0), 1 (20,0), 2 (0,20), 3
        // (20,20).
        this.spawnEffect(x + 20 * (index % 2) << 6, y + 20 * (index % 4 >> 1) << 6, (byte) 3, 2);
    }

    private void spawnEffect(int x, int y, byte kind, int facing) {
        // x and y are fixed units. The kind is also the effect's animation number, which
        // updateEffect uses to pick its behaviour.
        Actor effect = this.stage.templates[1].copy();
        int dir;
        if ((dir = facing == 2 ? 1 : -1) == -1) {
            effect.turn(2);
        }

        effect.setAnimation(kind, 0);
        switch (kind) {
            case 0:
                // Kind 0 starts 6 pixels ahead and flies 14 pixels per frame.
                effect.setPosition(x + (dir * 6 << 6), y);
                effect.vx = dir * 14 << 6;
                break;
            case 5:
                // A spark picks a random frame 0 to 9, stored in sparkIndex for the boss-scene
                // jump key, and lasts 11 frames.
                this.sparkIndex = Assets.random(0, 9);
                effect.timer = 10;
                effect.setAnimation(5, this.sparkIndex);
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
                effect.setPosition(x, y);
                break;
            case 4:
                effect.setPosition(x, y);
                // Debris becomes one piece per animation frame, and the original is never added to
                // the layer.
                this.spawnSpread(effect, 4, 192, 832);
                return;
            default:
                break;
        }

        this.stage.addActor(9, effect);
    }

    private void updateEffect(Actor effect) {
        switch (effect.anim) {
            case 0:
                // Flying effects go once they leave the camera.
                effect.applyVelocity();
                effect.playOnce();
                if (this.camera.isOutside(effect)) {
                    this.stage.removeActor(9, effect);
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 7:
                if (effect.playOnce()) {
                    this.stage.removeActor(9, effect);
                    return;
                }
                break;
            case 4:
                this.fallAndExpire(effect);
                return;
            case 5:
                // The spark counts down, then, like kind 6, stays pinned to the top center of the
                // view.
                this.expireEffect(effect);
            case 6:
                effect.setPosition(this.camera.scrollX + (GameCanvas.viewWidth >> 1) << 6, this.camera.scrollY + 20 << 6);
                break;
            default:
                break;
        }
    }

    private void expireEffect(Actor effect) {
        // The post-decrement means timer 10 is removed on the 11th frame.
        if (effect.timer-- < 0) {
            this.stage.removeActor(9, effect);
        }
    }

    private void spawnSpread(Actor effect, int anim, int speedX, int speedY) {
        int count;
        // An animation without frames gives no pieces.
        if ((count = effect.animations[anim].length) < 1) {
            this.stage.removeActor(9, effect);
            return;
        }

        // Pieces spread evenly: angle = step * i + 640 in Fixed's angle units. A single piece uses
        // 5760 as is.
        int step = Fixed.div(10240, count);
        if (count == 1) {
            step = 5760;
        }

        for (int i = 0; i < count; ++i) {
            Actor piece;
            (piece = effect.copy()).timer = 15;
            piece.setAnimation(anim, i);
            int angle = step;
            if (step != 5760) {
                angle = Fixed.mul(step, i);
                angle += 640;
            }

            piece.vx += Fixed.mul(Fixed.cos(angle), speedX);
            piece.vy = -Fixed.mul(Fixed.sin(angle), speedY);
            this.stage.addActor(9, piece);
        }
    }

    private void fallAndExpire(Actor actor) {
        // For example, timer 15 moves for 14 frames and is removed on the 15th.
        if (--actor.timer > 0) {
            actor.applyVelocity();
            actor.vy += Timing.GRAVITY;
        } else {
            this.stage.removeActor(9, actor);
        }
    }

    private boolean stepSpin(Actor actor) {
        actor.prev[1] = actor.vx;
        actor.prev[0] = actor.vy;
        int result = this.stage.move(actor, null, false);
        actor.vy += Timing.GRAVITY;
        // Each floor bounce reverses half of the previous vy and halves vx: vy 832 becomes -416.
        // The second bounce returns true.
        if (Assets.hasFlag(result, 1)) {
            actor.vy = -(actor.prev[0] >> 1);
            actor.vx = actor.prev[1] >> 1;
            ++actor.stats[7];
            if (actor.stats[7] >= 2) {
                return true;
            }
        }

        return false;
    }

    private void updateItem(Actor item) {
        // Vials dropped off-screen, and any item marked collected (state 5), are removed and
        // marked in the map so their entry does not come back.
        if (item.type == 8 && this.isOffScreen(item, this.verticalScroll) || item.state == 5) {
            this.stage.markCollected(item.tileX, item.tileY);
            this.stage.removeActor(2, item);
            return;
        }

        switch (item.type) {
            case 7:
            case 10:
                switch (item.state) {
                    case 0:
                        item.vx = 0;
                        // Power items and keys bob: vy flips every 3 frames at one pixel per
                        // frame.
                        item.vy = -Fixed.toFixed(1);
                        item.state = 1;
                        return;
                    case 1:
                        if (--item.timer <= 0) {
                            item.timer = 3;
                            item.vy = -item.vy;
                        }

                        item.applyVelocity();
                        return;
                    case 3:
                        item.vy += Timing.GRAVITY;
                        // Dropped keys fall until the move result has bit 1, then bob.
                        if (Assets.hasFlag(this.stage.move(item, null, false), 1)) {
                            item.state = 0;
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 8:
            case 36:
                this.updateDrop(item);
                return;
            case 31:
                this.updateSword(item);
                return;
            case 37:
                this.updateFloatingItem(item);
                break;
            default:
                break;
        }
    }

    private void spawnFloatingItem(int x, int y) {
        Actor item;
        (item = this.stage.templates[37].copy()).setPosition(x << 6, y << 6);
        this.stage.addActor(2, item);
    }

    /**
     * Sways sideways on a sine wave while sinking 1 pixel per frame. swayPhase is shared by
     * every such item.
     */
    private void updateFloatingItem(Actor item) {
        // The offset is subtracted from the current x every frame, so the sine acts as a sideways
        // speed.
        this.swayPhase += 1280;
        this.swayOffset = 3 * Fixed.sin(this.swayPhase);
        item.fixedY += 64;
        item.setPosition(item.fixedX - this.swayOffset, item.fixedY);
    }

    private void spawnDoorKey(int x, int y, int index) {
        Actor item;
        (item = this.stage.templates[10].copy()).state = 3;
        // Keys start falling (state 3), and param is the door index that openDoor will set.
        item.setPosition(x << 6, y << 6);
        item.param = (byte) index;
        this.stage.addActor(2, item);
    }

    /**
     * x and y are already fixed units, as in spawnVial.
     */
    private void spawnLifeItem(int x, int y) {
        Actor item;
        (item = this.stage.templates[36].copy()).state = 3;
        item.setPosition(x, y);
        this.stage.addActor(2, item);
    }

    private void spawnVial(int x, int y, int variant) {
        Actor item;
        (item = this.stage.templates[8].copy()).state = 3;
        item.setPosition(x, y);
        item.changeAnimation(variant);
        this.stage.addActor(2, item);
    }

    private void updateDrop(Actor item) {
        switch (item.state) {
            case 0:
                item.loop();
                // Items fall 64 fixed units faster each frame. Once landed they keep moving, so
                // they ride a platform.
                item.vy += 64;
                this.stage.move(item, null, false);
                return;
            case 3:
                item.vy += 64;
                if (Assets.hasFlag(this.stage.move(item, null, false), 1)) {
                    item.state = 0;
                    // Landing on map terrain attaches the item to any platform under it. In the
                    // air landOnPlatforms can catch it on a layer-0 top.
                    this.attachRiders(item);
                    return;
                }

                this.landOnPlatforms(item, 0);
                break;
            default:
                break;
        }
    }

    private void updateSword(Actor item) {
        // The hero's box 1 touching the sword's active box 0 takes it, records swordMask, opens
        // its dialog and clears afterimages.
        if (this.boxTouchesLayer(item, 0, 4, 3, 1)) {
            item.state = 5;
            this.swordMask = Assets.setFlag(this.swordMask, true, 1 << item.param);
            this.showDialog(this.dialogStarts[item.param]);
            this.clearAfterimages();
        }
    }

    private void updateTerrainActor(Actor actor) {
        // Doors and cutscene platforms (34) stay. Other terrain pieces are removed 10 tiles beyond
        // the spawn window, with the 50-frame grace.
        if (actor.type != 9 && actor.type != 34 && this.isOutsideBox(actor, false, this.cameraTileX + 10,
                this.cameraTileX + 10, this.cameraTileX + 10, this.cameraTileY + 10)) {
            this.stage.removeActor(0, actor);
            return;
        }

        switch (actor.type) {
            case 9:
                this.updateDoor(actor);
                return;
            case 11:
            case 12:
                this.updateSpikes(actor);
                return;
            case 13:
            case 14:
            case 15:
            case 16:
                this.updateConveyor(actor);
                return;
            case 17:
                this.updateMovingPlatform(actor);
                return;
            case 18:
                this.updateSwingPlatform(actor);
                return;
            case 32:
                actor.loop();
                break;
            case 33:
                this.updateBreakable(actor);
                return;
            default:
                break;
        }
    }

    private void spawnPlatform(int x, int y) {
        Actor platform;
        (platform = this.stage.templates[34].copy()).riders = new Actor[0];
        platform.setPosition(x << 6, y << 6);
        this.stage.addActor(0, platform);
    }

    private void updateBreakable(Actor actor) {
        actor.loop();
        // Breaks only while the hero does the state-18 attack and its box 4 touches the piece's
        // box 2. Marking the tile stops it from spawning again.
        if (hero.state == 18 && this.boxTouchesLayer(actor, 2, 0, 3, 4)) {
            this.spawnEffect(actor.fixedX, actor.fixedY, (byte) 3, actor.facing);
            this.stage.markCollected(actor.tileX, actor.tileY);
            this.stage.removeActor(0, actor);
        }
    }

    private void updateMovingPlatform(Actor platform) {
        switch (platform.state) {
            case 0:
                // facing (0 to 3) selects both the path in pathOffsets and the animation.
                platform.setAnimation(platform.facing, 0);
                // Idle until the hero's box 6 stands on it, then shakes 10 frames (state 2).
                if (this.stage.overlapsAny(platform, 1, this.stage.layers[3], 6, false)) {
                    platform.state = 2;
                    platform.timer = 10;
                    return;
                }
                return;
            case 1:
                platform.prev[1] = platform.x;
                platform.prev[1] = platform.y;
                platform.loop();
                if (--platform.timer >= 0) {
                    this.moveActorWithDelta(platform, null, false, platform.vx, platform.vy);
                    return;
                }

                // At the end it waits 50 frames (state 3), then reverses for the same time.
                platform.timer = 50;
                platform.state = 3;
                platform.setAnimation(platform.facing, 3);
                return;
            case 2:
                if (--platform.timer <= 0) {
                    platform.vx = this.pathOffsets[platform.facing][0] << 6;
                    platform.vy = this.pathOffsets[platform.facing][1] << 6;
                    // Travels param * 4 frames at 4 pixels per frame: param 5 gives 20 frames, 80
                    // pixels.
                    platform.timer = (short) (platform.param << 2);
                    platform.state = 1;
                    return;
                }

                platform.loopFrames(2, 3);
                return;
            case 3:
                if (--platform.timer < 0) {
                    platform.vx = -platform.vx;
                    platform.vy = -platform.vy;
                    platform.timer = (short) (platform.param << 2);
                    platform.state = 4;
                }
                return;
            case 4:
                platform.prev[1] = platform.x;
                platform.prev[1] = platform.y;
                platform.loop();
                // The return trip pauses while the hero stands on it, then it goes idle (0) at the
                // start.
                if (!this.stage.overlapsAny(platform, 1, this.stage.layers[3], 6, false)) {
                    if (--platform.timer >= 0) {
                        this.moveActorWithDelta(platform, null, false, platform.vx, platform.vy);
                        return;
                    }

                    platform.state = 0;
                }
                return;
            default:
                return;
        }
    }

    private void updateSwingPlatform(Actor platform) {
        switch (platform.state) {
            case 0:
                // Sways 2 pixels per frame for 16 frames each way, reversing on the frame the
                // timer passes 0.
                platform.timer = 16;
                platform.vx = 128;
                platform.vy = 0;
                platform.state = 1;
                return;
            case 1:
                platform.prev[1] = platform.x;
                platform.prev[1] = platform.y;
                if (--platform.timer < 0) {
                    platform.vx = -platform.vx;
                    platform.vy = -platform.vy;
                    platform.timer = 16;
                    return;
                }

                this.moveActorWithDelta(platform, null, false, platform.vx, platform.vy);
                break;
            default:
                break;
        }
    }

    private void updateConveyor(Actor actor) {
        actor.loop();
        // Only the first conveyor touching the hero in a frame counts.
        if (this.conveyorGravity == 0) {
            this.applyConveyor(actor, 3);
        }
    }

    /**
     * Only the first conveyor found under the hero in a frame has any effect, because
     * updateConveyor runs this only while conveyorGravity is still 0. updateTerrain resets it every
     * frame. The value is added to the hero's vy in stepAirborne: types 13 and 14 weaken gravity by
     * half, types 15 and 16 double it.
     */
    private void applyConveyor(Actor actor, int box) {
        if (this.stage.overlapsAny(actor, box, this.stage.layers[3], 0, false)) {
            switch (actor.type) {
                case 13:
                case 14:
                    this.conveyorGravity = -(Timing.GRAVITY >> 1);
                    break;
                case 15:
                case 16:
                    this.conveyorGravity = Timing.GRAVITY << 1;
                    break;
                default:
                    return;
            }
        }
    }

    private void updateSpikes(Actor actor) {
        actor.loop();
        // Box 3 hurts the hero: stun 3, push 5 and 5 up, damage 25. That is above the 20-point
        // maximum, so one hit from full health leaves -5 and kills.
        this.hitLayer(actor, 3, 3, 25, 5, -5, 3);
    }

    private static void setDoorState(Actor actor, byte state, int frame) {
        actor.state = state;
        int anim;
        switch (state) {
            // Closing (3) plays animation 1 backward. Open (4) hides the door for at least 30
            // frames.
            case 3:
                anim = 1;
                break;
            case 4:
                actor.timer = 30;
                actor.visible = false;
                return;
            default:
                anim = state;
                break;
        }

        actor.setAnimation(anim, frame);
    }

    private boolean heroInBox(Actor actor, int box) {
        // The same box number is tested on both sides: the door's box 3 against the hero's box 3.
        return this.stage.overlapsAny(actor, box, this.stage.layers[3], box, false);
    }

    private void updateDoor(Actor door) {
        byte state;
        byte frame;
        switch (door.state) {
            case 0:
                door.loop();
                // A locked door (its param bit not in openedDoors) ignores the hero. An unlocked
                // one opens when he steps into it.
                if (!Assets.hasFlag(this.openedDoors, 1 << door.param) || !this.heroInBox(door, 3)) {
                    return;
                }

                state = 1;
                frame = 0;
                break;
            case 1:
                if (!door.playOnce()) {
                    return;
                }

                state = 4;
                frame = -1;
                break;
            case 2:
                door.loop();
                if (!this.heroInBox(door, 3)) {
                    return;
                }

                state = 1;
                frame = 0;
                break;
            case 3:
                // Closing finishes into state 2 (closed, unlocked). The hero coming back mid-close
                // reopens it from the current frame.
                if (door.playReverse()) {
                    state = 2;
                    frame = 0;
                    break;
                }

                if (!this.heroInBox(door, 3)) {
                    return;
                }

                state = 1;
                frame = door.frame;
                break;
            case 4:
                // Stays open until both the 30 frames have passed and the hero has left.
                if (--door.timer < 0 && !this.heroInBox(door, 3)) {
                    door.visible = true;
                    state = 3;
                    frame = door.frame;
                    break;
                }

                return;
            default:
                return;
        }

        setDoorState(door, state, frame);
    }

    private void updateTerrain() {
        // Reset before the terrain pass so a conveyor can set it again. updatePlaying runs
        // updateTerrain before updateHeroes, so stepAirborne sees the value from this frame.
        this.conveyorGravity = 0;

        for (int i = this.stage.layers[0].length - 1; i >= 0; --i) {
            this.updateTerrainActor(this.stage.layers[0][i]);
        }
    }

    private void updateHeroes() {
        for (int i = this.stage.layers[3].length - 1; i >= 0; --i) {
            this.updateActorLogic(this.stage.layers[3][i]);
        }
    }

    private void updateItems() {
        for (int i = this.stage.layers[2].length - 1; i >= 0; --i) {
            this.updateItem(this.stage.layers[2][i]);
        }
    }

    private void updateProjectiles() {
        for (int i = this.stage.layers[6].length - 1; i >= 0; --i) {
            this.updateProjectile(this.stage.layers[6][i]);
        }
    }

    private void updateEnemies() {
        for (int i = this.stage.layers[5].length - 1; i >= 0; --i) {
            this.updateEnemy(this.stage.layers[5][i]);
        }
    }

    private void updateAfterimages() {
        for (int i = this.stage.layers[8].length - 1; i >= 0; --i) {
            this.updateAfterimage(this.stage.layers[8][i]);
        }
    }

    private void updateEffects() {
        for (int i = this.stage.layers[9].length - 1; i >= 0; --i) {
            this.updateEffect(this.stage.layers[9][i]);
        }
    }

    public final void update() {
        if (GameCanvas.menuRows != null) {
            // Menu open (pause): returning (-2) rebuilds the camera dropped by releaseStage, and
            // choice 1 leaves for state 2.
            GameCanvas.setPaused(false);
            this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 4);
            switch (GameCanvas.updateMenu()) {
                case -2:
                    GameCanvas.unloadMenu();
                    this.restoreCamera();
                    return;
                case 1:
                    GameCanvas.gotoState(2);
                    break;
                default:
                    break;
            }
            return;
        }

        if (Assets.paused) {
            // A pause during play opens the item list instead of freezing.
            if (GameCanvas.subState == 1) {
                this.openListMenu();
            }

            GameCanvas.setPaused(false);
            return;
        }

        switch (GameCanvas.subState) {
            case 1:
                if (this.updatePlaying()) {
                    // updatePlaying returns true at game over (state 31), which moves to subState
                    // 4.
                    GameCanvas.queueSubState(4);
                    return;
                }
                break;
            case 2:
                if (this.updateEnding()) {
                    // Finishing the ending clears sword bits 0 and 2, then saves with level 10,
                    // which wraps to 0 and sets maxLevel 10.
                    this.swordMask = Assets.setFlag(this.swordMask, false, 1);
                    this.swordMask = Assets.setFlag(this.swordMask, false, 4);
                    this.saveProgress(10);
                    GameCanvas.gotoState(2);
                    return;
                }
                break;
            case 3:
                if (GameCanvas.isKeyPressed(131072) || GameCanvas.isPointerInRect(this.menuButtonX,
                        GameCanvas.offsetY + GameCanvas.viewHeight - 20, 20, 20)) {
                    // Closing starts from at most 12, so the panel shrinks through every step
                    // drawListFrame and the others draw.
                    this.menuState = this.menuState > 12 ? 12 : this.menuState;
                    this.listOpening = false;
                }

                if (this.updateListMenu(8)) {
                    GameCanvas.queueSubState(1);
                    return;
                }
                break;
            case 4:
                if (this.updateStageClear()) {
                    GameCanvas.gotoState(2);
                    return;
                }
                break;
            case 5: {
                byte index = this.updateDialog();
                System.out.println(new StringBuffer("dialogIndx ").append(index).toString());
                switch (index) {
                    case 5:
                        GameCanvas.queueSubState(5);
                        return;
                    case 6:
                    case 15:
                        this.startBossScene();
                        return;
                    case 9:
                        this.startCutscene(index);
                        return;
                    case 22:
                        GameCanvas.queueSubState(2);
                        return;
                    case 26:
                        this.selectedIndex = 0;
                        this.openListMenu();
                        return;
                    case 28:
                        this.selectedIndex = 1;
                        this.openListMenu();
                        return;
                    case 30:
                        this.selectedIndex = 2;
                        this.openListMenu();
                        return;
                    case 32:
                        this.selectedIndex = 3;
                        this.openListMenu();
                        return;
                    case 34:
                        this.selectedIndex = 4;
                        this.openListMenu();
                        return;
                    case 36:
                        this.selectedIndex = 5;
                        this.openListMenu();
                        return;
                    case 38:
                        this.selectedIndex = 6;
                        this.openListMenu();
                        return;
                    case 40:
                        this.selectedIndex = 7;
                        this.openListMenu();
                        return;
                    case 42:
                        this.selectedIndex = 8;
                        this.openListMenu();
                        return;
                    case 44:
                        this.selectedIndex = 9;
                        this.openListMenu();
                        return;
                    default:
                        GameCanvas.queueSubState(1);
                        return;
                }
            }
            case 6:
                GameCanvas.queueSubState(this.updateCutscene());
                return;
            case 7:
                GameCanvas.queueSubState(this.updateBossScene());
                return;
            case 8:
                this.updateTrialEnd();
                break;
            default:
                break;
        }
    }

    private void startBossScene() {
        // The boss fight happens on a vertical level with magma scrolling switched off.
        this.verticalScroll = false;
        this.waitTimer = 0;
        GameCanvas.queueSubState(7);
        this.setActorState(this.hero, 3, 0);
        // The boss is template 25 at pixel (50, 90). The hero, if facing 2, is turned to face it.
        this.spawnEnemy(50, 90, (byte) 2, 25, 0, 0);
        if (this.hero.facing == 2) {
            this.hero.turn(2);
        }

        // Kind 6 stays pinned near the top center of the view.
        this.spawnEffect(this.camera.scrollX + (GameCanvas.viewWidth >> 1) - 16 << 6, this.camera.scrollY + 20 << 6,
                (byte) 6, 2);
    }

    private byte updateBossScene() {
        int next = 7;
        // The camera is held at (105, 90) for the whole fight.
        this.camera.follow(105, 90, 25, 25);
        setEffectOrigin(this.stage.view.screenX - this.stage.view.scrollX, this.stage.view.screenY - this.stage.view.scrollY);
        // After 400 frames, once the hero stands, shots are cleared and the closing dialog starts
        // (line dialogStarts[1] on level 4, [3] otherwise). showDialog returns 5.
        if (this.waitTimer++ > 400 && this.hero.state == 0) {
            for (int i = this.stage.layers[6].length - 1; i >= 0; --i) {
                this.stage.removeActor(6, this.stage.layers[6][i]);
            }

            return this.showDialog(this.dialogStarts[this.stageLevel == 4 ? 1 : 3]);
        }

        this.updateEffects();
        this.updateAfterimages();

        for (int i = this.stage.layers[3].length - 1; i >= 0; --i) {
            this.updateBossHero(this.stage.layers[3][i]);
        }

        // Game over leads to subState 4.
        if (this.hero.state == 31) {
            next = 4;
        }

        this.updateEnemies();
        this.updateProjectiles();
        return (byte) next;
    }

    private void updateBossHero(Actor actor) {
        // Boss-scene hero: no walking, and jumping only with the key named by sparkIndex.
        if (actor.state != 31 && actor.stats[1] <= 0) {
            if (actor.stats[4] < 0) {
                this.setActorState(actor, 5, 0);
            }

            if (actor.stats[3] > 0) {
                --actor.stats[3];
                actor.visible = actor.stats[3] % 2 == 0;
            }

            switch (actor.state) {
                case 0:
                    // Standing updates the respawn point every frame, so a respawn returns him
                    // where he stood.
                    this.rememberDrop(actor, 0);
                    if (GameCanvas.isKeyPressed(1 << this.sparkIndex)) {
                        this.setActorState(actor, 2, 0);
                        return;
                    }
                    break;
                case 2:
                    // Falls into the falling case: no sideways motion until landing.
                    if (actor.vy >= 0) {
                        this.setActorState(actor, 3, 0);
                    }
                case 3:
                case 4:
                    actor.vx = 0;
                    actor.vy += Timing.GRAVITY;
                    if (Assets.hasFlag(this.stage.moveSliding(actor, null, false, this.keepSpeed), 57)) {
                        this.setActorState(actor, 0, 0);
                        return;
                    }
                    break;
                case 5:
                    this.loseLife(actor);
                    break;
                case 26:
                    if (actor.timer-- < 0) {
                        // Respawn animation: at timer -2 the beam effect is added, and frame 12
                        // repaints the health bar.
                        if (this.animFinished(actor, 0, 0)) {
                            return;
                        }

                        if (actor.timer == -2) {
                            addEffect(new int[]{3, 7, actor.x, this.camera.scrollY, actor.x, actor.y + 20});
                        }

                        if (actor.frame == 12) {
                            this.redrawFlags = Assets.setFlag(this.redrawFlags, true, 4);
                        }

                        actor.playOnce();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        --actor.stats[1];
    }

    private void startCutscene(int id) {
        GameCanvas.queueSubState(6);
        this.dialogStep = 0;
        this.dialogId = (byte) id;
    }

    private byte updateCutscene() {
        int next = 6;
        switch (this.dialogId) {
            case 9:
                if (this.dialogStep < 4) {
                    // Steps 0 to 3 place bursts on a 20-pixel square at (50, 90).
                    this.spawnFromGrid(50, 90, this.dialogStep);
                    this.camera.follow(50, 90, 5, 5);
                } else if (this.dialogStep == 4) {
                    for (int i = this.stage.layers[5].length - 1; i >= 0; --i) {
                        // Step 4 sets health -1 on all type-25 enemies, so updateEnemy kills them
                        // on this pass. It also clears shots and effects and drops this stage's
                        // key.
                        if (this.stage.layers[5][i].type == 25) {
                            this.stage.layers[5][i].stats[4] = -1;
                        }
                    }

                    for (int i = this.stage.layers[6].length - 1; i >= 0; --i) {
                        this.stage.removeActor(6, this.stage.layers[6][i]);
                    }

                    for (int i = this.stage.layers[9].length - 1; i >= 0; --i) {
                        this.stage.removeActor(9, this.stage.layers[9][i]);
                    }

                    this.spawnDoorKey(50, 90, this.stageLevel);
                    if (hero.facing == 6) {
                        hero.turn(2);
                    }
                } else if (this.dialogStep > 14 && this.dialogStep < 39) {
                    // Steps 15 to 38 raise a row of platforms at y 120, x = 200 + (column - 3) *
                    // 16. For example, step 16 is column 4, x 216. The effect's y 7680 is 120
                    // pixels in fixed units.
                    int column = this.dialogStep >> 2;
                    this.spawnEffect(200 + (column - 3) * 16 << 6, 7680, (byte) 3, 2);
                    this.spawnPlatform(200 + (column - 3) * 16, 120);
                    this.camera.follow(200 + (column - 3) * 16, 120, 10, 10);
                } else if (this.dialogStep > 50) {
                    // After step 50 the camera returns to the hero and play resumes (1).
                    this.camera.follow(hero.x, hero.y, 10, 10);
                    next = 1;
                }

                ++this.dialogStep;
                this.updateEffects();
                this.updateItems();
                this.updateHeroes();
                this.updateEnemies();
                break;
            default:
                break;
        }

        return (byte) next;
    }

    private byte showDialog(byte start) {
        // Restarts the dialog from phase 0 with a fresh dialog-sized box, since the list menu may
        // have replaced textBox.
        GameCanvas.queueSubState(5);
        this.dialogIndex = start;
        this.textBox = null;
        this.textBox = new MessageBox(1, GameCanvas.viewWidth - 16, this.rowCount * 16 - 14, -1, -16777216, 0, 0);
        this.textBox.textSpeed = 20;
        this.dialogPhase = 0;
        return 5;
    }

    private void drawDialog(Graphics g) {
        // Drawn while opening and typing, and while closing until the frame is 4 columns or less.
        if (dialogColumns > 4 || dialogPhase != 2) {
            int x = GameCanvas.offsetX + this.dialogX;
            int y = GameCanvas.offsetY + this.dialogY;
            // The first character picks the portrait: 'L' 0, 'B' 2, anything else 1.
            byte portrait = (byte) (dialogLines[dialogIndex].charAt(0) == 'L' ? 0
                    : (dialogLines[dialogIndex].charAt(0) == 'B' ? 2 : 1));
            Image image = dialogPortraitsList.images[portrait];
            if (dialogPhase == 1) {
                Assets.drawImageInBox(g, image, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth,
                        GameCanvas.viewHeight - rowCount * 16, 0, portrait == 0 ? 36 : 40);
            }

            drawAligned(g, rowCount, dialogColumns, x, y, 20);
            if (dialogPhase == 1) {
                this.textBox.paint(g, x + 7, y + 7);
            }
        }
    }

    /**
     * Three phases. Phase 0 widens the frame by 3 columns per frame up to maxDialogColumns and then
     * loads the first line. Phase 1 types lines until it meets one that starts with '@'. Phase 2
     * shrinks the frame and reports the '@' line's index. For example, with a 240-pixel view the
     * limit is 15, and the width goes 2, 5, 8, 11, 14, 17 and clamps to 15 on the sixth frame.
     */
    private byte updateDialog() {
        byte result = 5;
        switch (this.dialogPhase) {
            case 0:
                if (this.dialogColumns < maxDialogColumns) {
                    this.dialogColumns += 3;
                    break;
                }

                this.dialogColumns = maxDialogColumns;
                // The first character is the speaker tag, so only the rest is typed.
                this.textBox.setText(this.dialogLines[this.dialogIndex].substring(1));
                this.dialogPhase = 1;
                break;
            case 1:
                if (this.textBox.update()) {
                    ++this.dialogIndex;
                    String line;
                    // The line after a finished one is shown, unless it begins with '@', which
                    // ends the dialog.
                    if ((line = this.dialogLines[this.dialogIndex]).charAt(0) != '@') {
                        this.textBox.setText(line.substring(1));
                        break;
                    }

                    this.dialogPhase = 2;
                }
                break;
            case 2:
                if (this.dialogColumns > 4) {
                    this.dialogColumns -= 3;
                    break;
                }

                // The '@' line's index is returned only once the frame has closed; until then 5
                // keeps the dialog running.
                result = (byte) this.dialogIndex;
                break;
            default:
                break;
        }

        return result;
    }

    private boolean updatePlaying() {
        // Key 131072 or the right button opens the item list. Key 65536 or the left button
        // releases the stage and opens the pause menu (mode 2), whose frame needs the frame tiles.
        if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isPointerInRect(this.rightButtonX,
                GameCanvas.offsetY + GameCanvas.viewHeight - 20, 20, 20)) {
            if (GameCanvas.isKeyPressed(65536) || GameCanvas.isPointerInRect(this.leftButtonX,
                    GameCanvas.offsetY + GameCanvas.viewHeight - 20, 20, 20)) {
                this.releaseStage();
                GameCanvas.enterMenu(2, 0, 100);
                Assets.openPack("/list.pak");
                this.loadFrameTiles();
                Assets.closePack();
                return false;
            }
        } else {
            this.openListMenu();
        }

        // Effects and items first, then terrain, which resets conveyorGravity before the hero
        // reads it, then shots, and enemies last, so enemies react to this frame's hero position.
        this.updateEffects();
        this.updateAfterimages();
        this.updateItems();
        this.updateTerrain();
        this.updateHeroes();
        this.updateProjectiles();
        this.updateEnemies();
        // The camera is frozen while the hero dies or respawns (states 5, 26, 27). State 27 moves
        // it itself.
        if ((1 << hero.state & 0xc000020) == 0) {
            if (!this.verticalScroll) {
                this.camera.follow(hero.x, hero.y, 25, 25);
            } else {
                // After scrollDelay the magma rises one pixel per frame, and the camera bottom is
                // kept at most 11 pixels below the magma surface.
                if (this.scrollDelay-- < 0) {
                    --this.scrollFloor;
                }

                this.camera.follow(hero.x, hero.y, 25, 25);
                if (this.camera.scrollY + this.camera.height > this.scrollFloor + 16 - 5) {
                    this.camera.scrollTo(this.camera.scrollX, this.scrollFloor + 16 - 5 - this.camera.height);
                }
            }
        }

        setEffectOrigin(this.stage.view.screenX - this.stage.view.scrollX, this.stage.view.screenY - this.stage.view.scrollY);
        // New entries spawn only when the camera center enters another tile.
        int tileX = (this.camera.scrollX + (this.camera.width >> 1)) / stage.tileWidth;
        int tileY = (this.camera.scrollY + (this.camera.height >> 1)) / stage.tileHeight;
        if (tileX != this.lastTileX || tileY != this.lastTileY) {
            this.lastTileX = tileX;
            this.lastTileY = tileY;
            this.spawnEntries(this.stage.spawnsAt(this.camera.getCenterX(), this.camera.getCenterY()));
        }

        this.checkStageExit();
        ++this.tickCount;
        return hero.state == 31;
    }

    private void releaseStage() {
        // The stage keeps the map, but the camera is dropped. restoreCamera puts the view back at
        // this center.
        this.savedCamX = this.camera.getCenterX();
        this.savedCamY = this.camera.getCenterY();
        this.camera = null;
        this.stage.releaseResources();
    }

    private void restoreCamera() {
        this.camera = this.stage.createCamera();
        // Same geometry as loadStage: below the 32-pixel HUD.
        this.camera.setScreenOrigin(GameCanvas.offsetX, GameCanvas.offsetY + 32);
        this.camera.setSize(GameCanvas.viewWidth, GameCanvas.viewHeight - 32);
        this.camera.lookAt(this.savedCamX, this.savedCamY);
    }

    private void openListMenu() {
        // menuState 0 makes the next updateListMenu call load the list assets.
        this.menuState = 0;
        GameCanvas.queueSubState(3);
    }

    /**
     * Walking past the right edge moves to the next level and raises maxLevel. Walking past the
     * left edge goes back one level; level 0 has none before it.
     */
    private void checkStageExit() {
        // Positions are in pixels, so the hero exits once x passes mapWidth or reaches 0.
        if (hero.x > this.stage.mapWidth) {
            this.stageLevel++;
            this.maxLevel = this.maxLevel > this.stageLevel ? this.maxLevel : this.stageLevel;
        } else if (hero.x > 0 || this.stageLevel == 0) {
            return;
        } else {
            --this.stageLevel;
        }

        this.enterStage(this.stageLevel, false);
    }

    private void updateTrialEnd() {
        // Ends after 51 frames of dialogStep.
        if (this.dialogStep > 50) {
            GameCanvas.gotoState(2);
        }

        ++this.dialogStep;
    }

    private boolean updateStageClear() {
        boolean done = false;
        this.updateEffects();
        this.updateAfterimages();
        this.updateItems();
        this.updateTerrain();
        this.updateProjectiles();
        this.updateEnemies();
        // Ends after 41 frames, or after 11 once any key is held; -1 matches every key bit. The
        // world keeps moving, but the hero is not updated.
        if (this.stageClearTicks++ > 40 || this.stageClearTicks > 10 && GameCanvas.isKeyHeld(-1)) {
            done = true;
        }

        return done;
    }

    private void drawStageClear(Graphics g) {
        // The banner halves slide 6 pixels per frame from opposite edges. For example, a 240-pixel
        // view and 60-pixel halves give 90 / 6 + 2 = 17 steps, an offset of 102.
        int limit = (GameCanvas.viewWidth - this.arrowSprites.images[0].getWidth() >> 1) / 6 + 2;
        int steps = this.stageClearTicks < limit ? this.stageClearTicks : limit;
        int offset = steps * 6;
        Assets.drawImage(g, arrowSprites.images[0], GameCanvas.offsetX + offset - arrowSprites.images[0].getWidth(),
                GameCanvas.offsetY + (GameCanvas.viewHeight >> 1) - (arrowSprites.images[0].getHeight() >> 1), 0);
        Assets.drawImage(g, arrowSprites.images[1], GameCanvas.offsetX + GameCanvas.viewWidth - offset,
                GameCanvas.offsetY + (GameCanvas.viewHeight >> 1) - (arrowSprites.images[1].getHeight() >> 1), 0);
    }

    /**
     * Ending timeline. Steps 0 to 3 throw sparks. Step 4 drops an item and clears enemies. Items
     * update until 75, when they are cleared. Step 80 freezes the camera and clears the layers.
     * Steps 81 to 117 play the hero's animation. Step 118 loads the victory text, and the ending
     * is done once it has been typed and a key is pressed.
     */
    private boolean updateEnding() {
        boolean done = false;
        if (this.endingStep < 4) {
            this.spawnFromGrid(50, 90, this.endingStep);
            this.camera.follow(50, 90, 5, 5);
        } else if (this.endingStep == 4) {
            this.spawnFloatingItem(this.hero.x + 10, this.hero.y - 95);

            for (int i = this.stage.layers[5].length - 1; i >= 0; --i) {
                this.stage.removeActor(5, this.stage.layers[5][i]);
            }
        } else if (this.endingStep < 75) {
            this.updateEffects();
            this.updateItems();
        } else if (this.endingStep == 75) {
            for (int i = this.stage.layers[2].length - 1; i >= 0; --i) {
                this.stage.removeActor(2, this.stage.layers[2][i]);
            }
        } else if (this.endingStep >= 80) {
            if (this.endingStep == 80) {
                // Step 80 freezes the camera and clears shots, effects and terrain, so only the
                // hero remains for the animation.
                this.camera.active = false;

                for (int i = this.stage.layers[6].length - 1; i >= 0; --i) {
                    this.stage.removeActor(6, this.stage.layers[6][i]);
                }

                for (int i = this.stage.layers[9].length - 1; i >= 0; --i) {
                    this.stage.removeActor(9, this.stage.layers[9][i]);
                }

                for (int i = this.stage.layers[0].length - 1; i >= 0; --i) {
                    this.stage.removeActor(0, this.stage.layers[0][i]);
                }

                hero.setAnimation(21, 13);
            } else if (this.endingStep < 100) {
                hero.playFrames(13, 8);
            } else if (this.endingStep == 100) {
                addEffect(new int[]{3, 7, this.hero.x, this.camera.scrollY, this.hero.x, this.hero.y + 20});
                hero.setAnimation(21, 7);
            } else if (this.endingStep < 118) {
                hero.playReverse();
            } else if (this.endingStep == 118) {
                // The victory text box fills the framed area drawEnding draws from step 119.
                this.endingTextBox = new MessageBox(2, GameCanvas.viewWidth - 10 - 32, GameCanvas.viewHeight - 33 - 64, -1,
                        -16777216, 0, 0);
                Assets.openPack("/victory.pak");
                this.endingLines = Assets.split(Assets.loadText(0), '\n');
                Assets.closePack();
                this.endingTextBox.setText(this.endingLines[0]);
                this.endingTextBox.textSpeed = 20;
            } else if (this.endingTextBox.update()) {
                done = true;
            }
        }

        ++this.endingStep;
        return done;
    }

    private void drawEnding(Graphics g) {
        // Until step 118 the HUD strip stays on top. After that the whole view turns black for the
        // victory text.
        Assets.fillRect(g, GameCanvas.offsetX, GameCanvas.offsetY + (this.endingStep <= 118 ? 32 : 0),
                GameCanvas.viewWidth, GameCanvas.viewHeight - (this.endingStep <= 118 ? 32 : 0), -16777216);
        if (this.endingStep <= 118) {
            this.stage.paint(g);
            drawEffects(g);
            return;
        }

        this.drawAligned(g, GameCanvas.viewHeight / 16 - 4, GameCanvas.viewWidth / 16 - 2, GameCanvas.offsetX + 16,
                GameCanvas.offsetY + 32, 20);
        this.endingTextBox.paint(g, GameCanvas.offsetX + 6 + 16, GameCanvas.offsetY + 6 + 32);
    }

    public final void paint(Graphics g) {
        // The HUD strip is copied every frame, before the world, whatever the subState.
        this.drawHudOverlays(g);
        if (!Assets.paused) {
            switch (GameCanvas.subState) {
                case 1:
                    this.stage.paint(g);
                    this.drawMagma(g);
                    this.drawEnergyMarkers(g);
                    drawEffects(g);
                    // With the pause menu open, the world is drawn and then covered in black
                    // before the menu. Modes 1 and 2 get a full-screen frame and soft keys.
                    if (GameCanvas.menuRows != null) {
                        GameCanvas.fillScreen(g, -16777216);
                        if (GameCanvas.menuMode == 2 || GameCanvas.menuMode == 1) {
                            Assets.fillRect(g, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth,
                                    GameCanvas.viewHeight, -16777216);
                            this.drawAligned(g, GameCanvas.viewHeight / 16, GameCanvas.viewWidth / 16, GameCanvas.offsetX,
                                    GameCanvas.offsetY, 20);
                            GameCanvas.drawSoftKeys(g, false, true);
                        }

                        GameCanvas.drawMenu(g);
                        return;
                    }

                    this.drawSoftKeyIcons(g);
                    return;
                case 2:
                    this.drawEnding(g);
                    return;
                case 3:
                    if (this.menuState > 0) {
                        // The world is drawn under the panel only while the menu is closing.
                        if (!this.listOpening) {
                            this.stage.paint(g);
                        }

                        this.drawPanel(g, 0);
                        this.drawMenuButtons(g, 4);
                        this.drawItemSlots(g, 6);
                        this.drawListFrame(g, 8);
                    }

                    // The panel can cover the HUD strip, so every HUD part is repainted on top.
                    this.redrawFlags = 31;
                    this.drawHudOverlays(g);
                    return;
                case 4:
                    this.stage.paint(g);
                    drawEffects(g);
                    this.drawMagma(g);
                    this.drawStageClear(g);
                    return;
                case 5:
                    this.stage.paint(g);
                    this.drawDialog(g);
                    this.drawMagma(g);
                    return;
                case 6:
                case 7:
                    this.stage.paint(g);
                    drawEffects(g);
                    return;
                case 8:
                    // Plain text in red on black.
                    Assets.fillRect(g, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight,
                            -16777216);
                    g.setColor(16711680);
                    g.drawString("\u8fd9\u53ea\u662f\u4e2a\u8bd5\u73a9\u7248\u672c\uff0c\u6b63", GameCanvas.offsetX + 20,
                            GameCanvas.offsetY + 40, 0);
                    g.drawString("\u5f0f\u7248\u672c\u5c06\u6bd4\u8fd9\u4e2a\u597d\u73a9", GameCanvas.offsetX + 20,
                            GameCanvas.offsetY + 60, 0);
                    g.drawString("\u8bb8\u591a\u500d\uff0c\u8d76\u5feb\u62ff\u8d77\u60a8\u7684", GameCanvas.offsetX + 20,
                            GameCanvas.offsetY + 80, 0);
                    g.drawString("\u624b\u673a\u53bb\u767e\u5b9d\u7bb1\u4e0b\u8f7d\u5427\uff01\uff01!",
                            GameCanvas.offsetX + 20, GameCanvas.offsetY + 100, 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawSoftKeyIcons(Graphics g) {
        Assets.drawImage(g, this.menuRightImage, this.rightButtonX, GameCanvas.offsetY + GameCanvas.viewHeight - 13, 0);
        Assets.drawImage(g, this.menuLeftImage, this.leftButtonX, GameCanvas.offsetY + GameCanvas.viewHeight - 13, 0);
    }

    private void drawHintText(Graphics g) {
        Assets.drawImage(g, this.hintImage, this.menuButtonX,
                GameCanvas.offsetY + GameCanvas.viewHeight - this.hintImage.getHeight() - 3, 0);
    }

    private void drawMagma(Graphics g) {
        if (this.verticalScroll && this.camera != null) {
            Image frame = this.magmaFrames.images[0 + Assets.frameCount % 6];
            // Magma top in screen coordinates, and magmaRepeat copies tile the map width.
            int top = this.scrollFloor - this.camera.scrollY + this.camera.screenY;
            if (this.hero.state != 27) {
                this.magmaSinkOffset = 0;

                for (int i = 0; i < this.magmaRepeat; ++i) {
                    Assets.drawImage(g, frame, this.camera.screenX + i * frame.getWidth() - this.camera.scrollX,
                            top + this.magmaSinkOffset, 0);
                }
                return;
            }

            // During a respawn wait the magma sinks 2 pixels per frame and disappears once the
            // hero's timer reaches 15, when the camera pan begins.
            this.magmaSinkOffset += 2;
            if (this.hero.timer < 15) {
                for (int i = 0; i < this.magmaRepeat; ++i) {
                    Assets.drawImage(g, frame, this.camera.screenX + i * frame.getWidth() - this.camera.scrollX,
                            top + this.magmaSinkOffset, 0);
                }
            }
        }
    }

    private void spawnEntries(short[][] entries) {
        for (int i = entries.length - 1; i >= 0; --i) {
            this.spawnEntry(entries[i]);
        }
    }

    private void spawnEntry(short[] entry) {
        // Entry = {template, tileX, tileY, facing code, param}. It is skipped if its one-time mask
        // bit is set or the tile already holds an actor in that layer.
        Actor template = this.stage.templates[entry[0]];
        if (this.isEntryAvailable(template, entry[4]) && !this.isOccupied(template, entry[1], entry[2])) {
            this.spawnFromEntry(template, entry);
        }
    }

    private void spawnFromEntry(Actor template, short[] entry) {
        Actor actor;
        (actor = template.copy()).tileX = entry[1];
        actor.tileY = entry[2];
        this.placeActor(actor);
        // Platforms (17, 18) take the facing code as is, since it selects their path. Others face
        // 2 and turn for code 3.
        if (actor.type != 17 && actor.type != 18) {
            actor.facing = 2;
            if (entry[3] == 3) {
                actor.turn(2);
            }
        } else {
            actor.facing = (byte) entry[3];
        }

        actor.param = (byte) entry[4];
        this.setupActor(actor);
        this.stage.addActor(actor.layer, actor);
    }

    private void placeActor(Actor actor) {
        int x;
        int y;
        int offset;
        // x is the tile's center in fixed units. Type 17 hangs with box 0's top at the tile's top.
        // Others stand with box 0's bottom on the tile's bottom: tile row 5 of 16 pixels with box
        // 0 from -24, height 20, gives y 100.
        if (actor.type == 17) {
            x = actor.tileX * this.stage.tileWidth + (this.stage.tileWidth >> 1) << 6;
            y = actor.tileY * this.stage.tileHeight;
            offset = actor.boxes.boxY(0);
        } else {
            x = actor.tileX * this.stage.tileWidth + (this.stage.tileWidth >> 1) << 6;
            y = (actor.tileY + 1) * this.stage.tileHeight;
            offset = actor.boxes.boxY(0) + actor.boxes.boxHeight(0);
        }

        actor.setPosition(x, y - offset << 6);
    }

    private boolean isEntryAvailable(Actor template, int index) {
        // Power items, keys, swords and life items appear once: a set bit for their param removes
        // them for good.
        if (template.type == 7 && Assets.hasFlag(this.collectedMask, 1 << index)
                || template.type == 10 && Assets.hasFlag(this.openedDoors, 1 << index)
                || template.type == 31 && Assets.hasFlag(this.swordMask, 1 << index)
                || template.type == 36 && Assets.hasFlag(this.usedMask, 1 << index)) {
            return false;
        }
        return true;
    }

    private boolean isOccupied(Actor template, int tileX, int tileY) {
        // Entries are rescanned each time the camera moves to another tile, so a tile already
        // holding an actor is not filled again.
        Actor[] layer = this.stage.layers[template.layer];

        for (int i = layer.length - 1; i >= 0; --i) {
            Actor other;
            if ((other = layer[i]).tileX == tileX && other.tileY == tileY) {
                return true;
            }
        }

        return false;
    }

    private static void setEffectOrigin(int x, int y) {
        effectOriginX = x;
        effectOriginY = y;
    }

    private static void addEffect(int[] effect) {
        // Appends at the end, where drawEffects ages it from the next paint on.
        int count = effects.length;
        effects = Assets.resizeArray(effects, count, 1);
        effects[count] = effect;
    }

    // 特效：{类型, 剩余帧数, 坐标...}
    private static void drawEffects(Graphics g) {
        for (int i = effects.length - 1; i >= 0; --i) {
            int[] effect = effects[i];
            // Aging happens in paint: one frame per draw. Expired entries are dropped only while
            // not paused.
            if (!Assets.paused && effect[1] <= 0) {
                effects = Assets.resizeArray(effects, i, -1);
            } else {
                switch (effect[0]) {
                    case 0:
                        Assets.drawLine(g, effectOriginX + effect[2], effectOriginY + effect[3], effectOriginX + effect[4], effectOriginY + effect[5],
                                effectColors[effect[1] - 1]);
                        break;
                    case 1:
                        Assets.drawGlowLine(g, effectOriginX + effect[2], effectOriginY + effect[3], effectOriginX + effect[4],
                                effectOriginY + effect[5], 3, 5, 3, effectColors[effectColors.length - effect[1]]);
                        break;
                    case 2: {
                        int centerX = effectOriginX + effect[2];
                        int centerY = effectOriginY + effect[3];
                        // The star shrinks over its last four frames.
                        byte[][] points = starPoints[4 - effect[1]];

                        for (int j = 0; j < starOrder.length; ++j) {
                            Assets.drawGlowLine(g, centerX + points[starOrder[j]][0], centerY + points[starOrder[j]][1],
                                    centerX + points[starOrder[(j + 1) % 10] % 5][0],
                                    centerY + points[starOrder[(j + 1) % 10] % 5][1], 3, 5, 3, 268435455);
                        }
                        break;
                    }
                    case 3:
                        for (int j = 2; j >= 0; --j) {
                            Assets.drawGlowLine(g, effectOriginX + effect[2] + j * 3, effectOriginY + effect[3],
                                    effectOriginX + effect[4] + j * 3, effectOriginY + effect[5], 7, 12, 10, 268435455);
                        }
                        break;
                    default:
                        break;
                }

                --effect[1];
            }
        }
    }
}
