/*
 * Runs a side-scrolling platform game on a MIDP canvas. A thread started in the constructor calls
 * updateState about every 25 ms; it dispatches on the static state number to one handler per
 * screen, and each handler draws into a 128x128 off-screen image that paint then centers on the
 * display. Handlers change screens only by assigning state and stateStep, where stateStep 0
 * usually means first pass. Key callbacks set static flags that handlers read and clear. During
 * play, runGame moves the player over a tile map read from a resource, and updateObjects animates
 * triggered 8-byte object records and writes changed tiles back into that map.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//define class
public final class GameCanvas extends Canvas implements CommandListener, Runnable {
//define variables and constants
    //level & character related
    //array of sprite bitmaps
    public Image[] sprites;
    //array of levels' map
    public byte[] levelTiles;
    //size of level's map
    public int levelWidth, levelHeight;
    //arrays of sprite numbers
    public byte[] menuSprites = {35, 36, 37, 40};
    /**
     * Player sheets as runGame uses them: 8 and 9 are four-cell walk strips for right and left, 10
     * crouch, 11 the three-cell dying strip, 12 the jump pose, 13 standing and falling, and 18 the
     * lives icon.
     */
    public byte[] playerSprites = {9, 8, 10, 11, 12, 13, 18};
    /**
     * Per-level sprite lists. Element 0 is always the tileset, 20 plus stage, that redrawTiles
     * reads. The rest are numbers that runGame, triggerObjectsAt and updateObjects pick by stage.
     * Levels 1 and 2 differ only in the tileset.
     */
    public byte[] level1Sprites = {20, 31, 28, 25, 14, 16};
    public byte[] level2Sprites = {21, 31, 28, 25, 14, 16};
    /**
     * Stage 2 adds 5, the type 4 trap sprite, and 0, the type 5 shooter strip.
     */
    public byte[] level3Sprites = {22, 31, 28, 25, 5, 14, 16, 0};
    /**
     * From stage 3 on, the code adds stage minus 2 to the base numbers 25, 28, 31 and 5, giving
     * 26, 29, 32 and 6 here; 1 and 2 serve the type 6 and type 7 objects.
     */
    public byte[] level4Sprites = {23, 32, 29, 26, 6, 14, 1, 2};
    /**
     * Stage 4 uses finish strip 15 instead of 14, the crusher strip 17, the dart strip 3 and the
     * type 8 strip 4.
     */
    public byte[] level5Sprites = {24, 33, 30, 27, 7, 15, 17, 3, 4};
    //objects of each level, 8 bytes per object
    public byte[] level1Objects = {1, 0, 5, 1, 0, 0, 0, 0, 11, 14, 5, 2, 0, 0, 0, 0, 17, 20, 5, 2, 0, 0, 0, 0, 18, 18, 5, 1, 0, 0,
            0, 0};
    /**
     * Each record holds trigger column, object column, then the type at byte 3, followed by state
     * bytes that start at zero. Trigger and object can differ: in 34, 37, standing on column 34
     * wakes a type 3 object three columns ahead.
     */
    public byte[] level2Objects = {1, 0, 5, 1, 0, 0, 0, 0, 10, 10, 5, 2, 0, 0, 0, 0, 12, 12, 5, 1, 0, 0, 0, 0, 14, 14, 5, 2, 0, 0,
            0, 0, 17, 17, 5, 1, 0, 0, 0, 0, 22, 22, 5, 1, 0, 0, 0, 0, 26, 27, 5, 2, 0, 0, 0, 0, 28, 28, 5, 2, 0, 0, 0,
            0, 29, 29, 5, 1, 0, 0, 0, 0, 30, 30, 5, 1, 0, 0, 0, 0, 34, 37, 5, 3, 0, 0, 0, 0, 42, 42, 5, 1, 0, 0, 0, 0,
            44, 44, 5, 1, 0, 0, 0, 0};
    /**
     * Several records can share a trigger column, as 98, 98 and 98, 100 and 98, 102 do here;
     * triggerObjectsAt activates all of them on the same pass.
     */
    public byte[] level3Objects = {1, 0, 5, 1, 0, 0, 0, 0, 6, 6, 5, 1, 0, 0, 0, 0, 11, 12, 5, 2, 0, 0, 0, 0, 14, 13, 5, 2, 0, 0,
            0, 0, 18, 18, 5, 5, 0, 0, 0, 0, 19, 20, 5, 2, 0, 0, 0, 0, 19, 21, 5, 2, 0, 0, 0, 0, 25, 25, 5, 1, 0, 0, 0,
            0, 25, 28, 5, 3, 0, 0, 0, 0, 33, 33, 5, 1, 0, 0, 0, 0, 34, 35, 5, 1, 0, 0, 0, 0, 37, 37, 5, 1, 0, 0, 0, 0,
            38, 39, 5, 1, 0, 0, 0, 0, 43, 43, 5, 2, 0, 0, 0, 0, 46, 46, 5, 2, 0, 0, 0, 0, 50, 50, 5, 1, 0, 0, 0, 0, 51,
            53, 5, 4, 0, 0, 0, 0, 67, 67, 5, 1, 0, 0, 0, 0, 69, 69, 5, 1, 0, 0, 0, 0, 75, 76, 5, 3, 0, 0, 0, 0, 82, 82,
            5, 1, 0, 0, 0, 0, 84, 84, 5, 5, 0, 0, 0, 0, 86, 86, 5, 2, 0, 0, 0, 0, 90, 90, 5, 1, 0, 0, 0, 0, 93, 93, 5,
            1, 0, 0, 0, 0, 98, 98, 5, 1, 0, 0, 0, 0, 98, 100, 5, 3, 0, 0, 0, 0, 98, 102, 5, 3, 0, 0, 0, 0, 106, 106, 5,
            1, 0, 0, 0, 0, 107, 108, 5, 3, 0, 0, 0, 0, 107, 111, 5, 3, 0, 0, 0, 0, 114, 114, 5, 1, 0, 0, 0, 0, 122, 122,
            5, 1, 0, 0, 0, 0, 123, 123, 5, 5, 0, 0, 0, 0, 125, 125, 5, 1, 0, 0, 0, 0};
    /**
     * Pairs such as 37, 36 and 69, 67 put the trigger one or more columns past the object, on the
     * same 8-column page, so the object wakes behind the player.
     */
    public byte[] level4Objects = {1, 0, 5, 1, 0, 0, 0, 0, 5, 6, 5, 2, 0, 0, 0, 0, 9, 9, 5, 1, 0, 0, 0, 0, 12, 12, 5, 2, 0, 0, 0,
            0, 17, 17, 5, 1, 0, 0, 0, 0, 18, 19, 5, 2, 0, 0, 0, 0, 21, 22, 5, 1, 0, 0, 0, 0, 26, 29, 5, 4, 0, 0, 0, 0,
            37, 36, 5, 6, 0, 0, 0, 0, 41, 43, 5, 1, 0, 0, 0, 0, 43, 44, 5, 2, 0, 0, 0, 0, 49, 49, 5, 1, 0, 0, 0, 0, 50,
            50, 5, 2, 0, 0, 0, 0, 51, 51, 5, 1, 0, 0, 0, 0, 52, 52, 5, 2, 0, 0, 0, 0, 53, 53, 5, 1, 0, 0, 0, 0, 62, 62,
            5, 1, 0, 0, 0, 0, 69, 67, 5, 7, 0, 0, 0, 0, 74, 74, 5, 1, 0, 0, 0, 0, 76, 76, 5, 1, 0, 0, 0, 0, 78, 78, 5,
            1, 0, 0, 0, 0, 81, 81, 5, 6, 0, 0, 0, 0, 82, 84, 5, 4, 0, 0, 0, 0, 86, 86, 5, 2, 0, 0, 0, 0, 89, 91, 5, 4,
            0, 0, 0, 0, 91, 93, 5, 4, 0, 0, 0, 0, 98, 100, 5, 3, 0, 0, 0, 0, 100, 100, 5, 1, 0, 0, 0, 0, 102, 102, 5, 1,
            0, 0, 0, 0, 105, 105, 5, 6, 0, 0, 0, 0, 108, 108, 5, 6, 0, 0, 0, 0, 109, 109, 5, 2, 0, 0, 0, 0, 111, 111, 5,
            1, 0, 0, 0, 0, 117, 115, 5, 7, 0, 0, 0, 0, 121, 121, 5, 2, 0, 0, 0, 0, 122, 122, 5, 1, 0, 0, 0, 0, 124, 124,
            5, 1, 0, 0, 0, 0};
    /**
     * Type 9 records often share one object column, such as the four firing at column 86 with
     * triggers 81, 83, 84 and 85. Each activation runs its own frame sequence at that column.
     */
    public byte[] level5Objects = {1, 0, 5, 1, 0, 0, 0, 0, 5, 5, 5, 2, 0, 0, 0, 0, 9, 9, 5, 1, 0, 0, 0, 0, 11, 11, 5, 1, 0, 0, 0,
            0, 13, 13, 5, 2, 0, 0, 0, 0, 17, 17, 5, 1, 0, 0, 0, 0, 17, 20, 5, 4, 0, 0, 0, 0, 25, 25, 5, 1, 0, 0, 0, 0,
            28, 28, 5, 1, 0, 0, 0, 0, 31, 31, 5, 1, 0, 0, 0, 0, 36, 35, 5, 8, 0, 0, 0, 0, 38, 38, 5, 2, 0, 0, 0, 0, 41,
            43, 5, 3, 0, 0, 0, 0, 41, 44, 5, 3, 0, 0, 0, 0, 43, 43, 5, 1, 0, 0, 0, 0, 44, 44, 5, 1, 0, 0, 0, 0, 50, 54,
            5, 9, 0, 0, 0, 0, 52, 54, 5, 9, 0, 0, 0, 0, 54, 54, 5, 1, 0, 0, 0, 0, 59, 61, 5, 4, 0, 0, 0, 0, 61, 61, 5,
            1, 0, 0, 0, 0, 67, 67, 5, 1, 0, 0, 0, 0, 70, 70, 5, 1, 0, 0, 0, 0, 74, 74, 5, 8, 0, 0, 0, 0, 76, 76, 5, 8,
            0, 0, 0, 0, 81, 86, 5, 9, 0, 0, 0, 0, 83, 86, 5, 9, 0, 0, 0, 0, 84, 86, 5, 9, 0, 0, 0, 0, 85, 86, 5, 9, 0,
            0, 0, 0, 90, 90, 5, 1, 0, 0, 0, 0, 90, 91, 5, 3, 0, 0, 0, 0, 90, 92, 5, 3, 0, 0, 0, 0, 93, 93, 5, 1, 0, 0,
            0, 0, 97, 98, 5, 4, 0, 0, 0, 0, 98, 99, 5, 4, 0, 0, 0, 0, 98, 102, 5, 9, 0, 0, 0, 0, 99, 100, 5, 4, 0, 0, 0,
            0, 99, 102, 5, 9, 0, 0, 0, 0, 104, 105, 5, 8, 0, 0, 0, 0, 105, 106, 5, 3, 0, 0, 0, 0, 105, 109, 5, 3, 0, 0,
            0, 0, 111, 109, 5, 8, 0, 0, 0, 0, 113, 113, 5, 1, 0, 0, 0, 0, 113, 116, 5, 3, 0, 0, 0, 0, 115, 115, 5, 1, 0,
            0, 0, 0, 117, 117, 5, 1, 0, 0, 0, 0, 119, 119, 5, 1, 0, 0, 0, 0, 121, 124, 5, 9, 0, 0, 0, 0, 122, 124, 5, 9,
            0, 0, 0, 0, 123, 124, 5, 9, 0, 0, 0, 0, 125, 125, 5, 2, 0, 0, 0, 0};
    //current map column
    public int scrollColumn;
    //number of last drawn map column
    public int cachedColumn;
    //other images
    public Image actorImage, levelImage, screenImage, fontImage, splashImageA, splashImageB, endingImage;
    //array of objects' properties, 8 bytes each: 0 - trigger column, 1 - column in level's map, 3 - type, 4 - flag of activation, 5 - delay counter, 6 - frame
    public byte[] actors;
    //player's coordinates (pixel)
    public int playerX, playerY;
    //player's sprite position on screen
    public int screenX;
    //in what direction the character is looking
    public boolean facingRight;
    //attitude of the character
    public byte playerState;
    //parts of the jump of main character
    //jumping
    public int[] jumpOffsets = {
        0, 0, 6, -3, 8, -4, 9, -2, 6, 4, 5, 5
    };
    //object animation heights
    public int[] bounceHeights = {
        56, 54, 52, 48, 43, 36, 29, 20, 9, 0, 4, 0
    };
    public int[] bounceOffsets = {
        72, 67, 63, 57, 50, 43, 35, 24, 12, 0, 1, 0
    };
    //frame counter
    public int frame;
    //stage of game
    public int stage;
    //amount of lives (player)
    public int lives;
    //position of pointer in menu
    public int menuIndex;
    //flag of "game over"
    public int gameOver;
    //screen width and height
    public static int screenWidth, screenHeight;
    //walk animation frame
    public int walkFrame;
    //animation frame number
    public int animFrame;
    //other things
    //other animation frame
    public int endFrame;
    //state frame timer
    public int stateTimer;
    //jump stage
    public int jumpStep;
    //don't let player go beyond the reasonable limits
    public int maxX;
    //touch enemy flag
    public int touchedEnemy;
    //state of game
    private static int state;
    //step of the state of game
    private static int stateStep;
    //objects of graphics
    private Graphics screenGraphics, levelGraphics;
    //buttons states
    public static boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;
    //text alignment flags
    public static final int H_CENTER = 1, V_CENTER = 2;
    //reference to exit command of application
    private Command exitCommand;
    //menu items
    public String[] menuItems = {
        "START", "HELP", "ABOUT", "EXIT"
    };
    //currently displayed help/about text
    public String[] currentText;
    //first displayed line of help/about text
    public int textScroll;
    //"About" text
    public static final String[] aboutText = {
        "MYTHICAL WAY", "", "VERSION 1.0.0", "", "(C) 2005 PIXELFORGE"
    };
    //"Help" text
    //story
    public static final String[] storyText = {
        "ONE DAY THE YOUNG", "SCIENTIST, THE", "RESEARCHER OF", "ANCIENT EGYPT,",
        "DURING HIS WORKING", "UPON ANCIENT", "SCULPTURES", "SUDDENLY FINDS OUT",
        "THE INTERESTING", "INSCRIPTION UNDER", "ONE OF ITS. AFTER", "TRANSLATING, HE",
        "REALISED THAT IT", "SPEAKS ABOUT VERY", "ANCIENT WORLDS,", "EXISTING MILLIONS",
        "YEARS AGO.", "SAYING THAT ALOUD,", "HE BEGIN FEELING", "HOW HIS",
        "SURROUNDINGS", "START DISTORTING,", "TIME IS GETTING", "SLOW AND...",
        "SUDDENLY HE FINDS", "OUT HIMSELF AT THE", "BEGINNING OF A", "DARK CORRIDOR...",
        "", "CONTROLS:", "", "2 - JUMP", "4 - GO LEFT", "6 - GO RIGHT", "8 - SIT DOWN",
        "", "WEB SITE:", "", "WWW.PIXELFORGE.EXAMPLE"
    };
    //game over text
    public static final String[] endingText = {
        "OH NOOOOO!", "WHERE I MOVE?", "WHAT WILL BE", "FURTHER?!"
    };
//end definition

public GameCanvas() {
    //size of array of sprite bitmaps
    sprites = new Image[41];
    //exit command definition
    this.exitCommand = new Command("Exit", Command.SCREEN, 1);
    //put exit-command
    this.setCommandListener(this);
    //show the Canvas screen
    Display.getDisplay(Myth.instance).setCurrent(this);
    //create and run a new thread for screen update
    new Thread(this).start();
}

/**
 * Trims a rectangle whose left or top edge lies off-screen so that it starts at 0, shrinking its
 * size by the overhang but never below 0; x -6 with width 24 becomes 0 with width 18. The clip is
 * always set on screenGraphics, and the g argument is not read.
 */
public final void clipRegion(Graphics g, int x, int y, int width, int height) {
    //clip region correction
    if (x < 0) {
        width += x;
        if (width < 0) width = 0;
        x = 0;
    }
    if (y < 0) {
        height += y;
        if (height < 0) height = 0;
        y = 0;
    }
    //set clip region
    screenGraphics.setClip(x, y, width, height);
}

/**
 * Loops until a handler sets state to -1, then asks the MIDlet to destroy itself. An
 * InterruptedException from the wait also leaves the loop and reaches the same call.
 */
public final void run() {
    //start from init code
    state = 0;
    int time;
    //cycle
    try {
        while (state != -1) {
            //get current time
            time = (int) System.currentTimeMillis();
            //call update-cycle
            updateState();
            //repaint screen
            repaint();
            // serviceRepaints returns only after the pending paint has run, so the next
            // updateState does not change screenImage while paint is copying it.
            serviceRepaints();
            //pause
            time = (int) System.currentTimeMillis() - time;
            // Each frame takes at least 25 ms: a frame that took 10 ms waits 15 more, while a
            // frame that ran longer only yields. The wait must hold this object's monitor, hence
            // the synchronized block.
            if (time < 25) {
                synchronized (this) {
                    wait(25 - time);
                }
            } else Thread.yield();
            // frame counts loop passes and drives animations through shifts such as frame >> 2.
            // runLoading resets it to 0 for each level and runEnding sets it to -1.
            frame++;
        }
        //exit
    } catch (InterruptedException ie) {}
    Myth.instance.destroyApp(true);
}

/**
 * States: 0 init, 1 splash, 2 menu, 3 help or about text, 4 level loading, 5 play, 6 level
 * finished, 7 ending, 8 return to menu. -1 is exit and draws nothing.
 */
private void updateState() {
    switch (state) {
        case -1:
            break;
        case 0:
            initScreens();
            break;
        case 1:
            showSplash();
            break;
        case 2:
            runMenu();
            break;
        case 3:
            runHelp();
            break;
        case 4:
            runLoading();
            break;
        case 5:
            runGame();
            break;
        case 6:
            nextLevel();
            break;
        case 7:
            runEnding();
            break;
        case 8:
            loadMainMenu();
            break;
    }
}

/**
 * Runs once, as state 0 is only set at the start of run. Both images are 128x128 whatever the
 * canvas size, because every handler draws in those coordinates. A load exception is swallowed and
 * leaves that image and the ones after it in the block null.
 */
private void initScreens() {
    //size of screen
    screenWidth = getWidth();
    screenHeight = getHeight();
    //get access to internal off-screen image
    this.screenImage = Image.createImage(128, 128);
    this.screenGraphics = screenImage.getGraphics();
    // levelImage caches the tiles of the current 8-column page; runGame copies it into screenImage
    // each play frame.
    this.levelImage = Image.createImage(128, 128);
    this.levelGraphics = levelImage.getGraphics();
    //load font image
    try {
        fontImage = Image.createImage("/19.png");
        splashImageB = Image.createImage("/39.png");
        splashImageA = Image.createImage("/38.png");
    } catch (Exception e) {}
    //change state
    state = 1;
    stateStep = 0;
}

/**
 * Shows splashImageA while stateStep is 0 to 59 and splashImageB from 60. On the pass where
 * stateStep reaches 121 it drops both and moves to the menu, so the splash lasts 121 frames, at
 * least about 3 seconds at the 25 ms pace.
 */
private void showSplash() {
    clipRegion(this.screenGraphics, 0, 0, 128, 128);
    //paint splash screen
    if (stateStep < 60) screenGraphics.drawImage(splashImageA, 0, 0, Graphics.LEFT | Graphics.TOP);
    else screenGraphics.drawImage(splashImageB, 0, 0, Graphics.LEFT | Graphics.TOP);
    //increment counter
    stateStep++;
    //after some time, switch to main menu
    if (stateStep > 120) {
        // initScreens, their only loader, never runs again, so nulling lets System.gc reclaim them
        // for good.
        splashImageA = null;
        splashImageB = null;
        state = 2;
        stateStep = 0;
        System.gc();
    }
}

/**
 * The first pass loads the menu sprites and draws nothing, so the earlier screen, either the
 * splash or loadMainMenu's LOADING text, stays up while they load. Later passes draw background
 * 35, logo 36 and the items 9 px apart, starting at y (128 - 36) / 2 + 2 = 48 for four items.
 */
private void runMenu() {
    if (stateStep == 0) {
        //load images needed for menu
        loadSprites(menuSprites);
        //change state
        stateStep++;
        menuIndex = 0;
        // With helpShown 0, keyReleased clears the flags again.
        helpShown = 0;
    } else {
        clipRegion(this.screenGraphics, 0, 0, 128, 128);
        screenGraphics.drawImage(sprites[35], 0, 0, Graphics.LEFT | Graphics.TOP);
        //draw logo
        screenGraphics.drawImage(sprites[36], (128 - sprites[36].getWidth()) / 2, (128 - sprites[36].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        //draw items
        int y = (128 - menuItems.length * 9) / 2 + 2;
        int textLength, x;
        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuIndex) {
                // Markers are 8 px wide around the centered text. For START, 5 chars give
                // textLength 25; the text starts at 51, the left marker at 43, and the right at
                // 77, one pixel past the text's last column 75.
                textLength = menuItems[i].length() * 5;
                x = (128 - textLength) / 2 - 8;
                clipRegion(this.screenGraphics, x, y, 8, 8);
                screenGraphics.drawImage(sprites[37], x, y, Graphics.LEFT | Graphics.TOP);
                clipRegion(this.screenGraphics, x + textLength + 9, y, 8, 8);
                screenGraphics.drawImage(sprites[37], x + textLength + 9, y, Graphics.LEFT | Graphics.TOP);
            }
            drawText(0, y, menuItems[i], GameCanvas.H_CENTER);
            y += 9;
        }
        //move pointer
        if (upPressed) {
            // The index wraps both ways. clearKeys makes one press move one step even while the
            // key is held.
            menuIndex--;
            if (menuIndex < 0) menuIndex = menuItems.length - 1;
            clearKeys();
        }
        if (downPressed) {
            menuIndex++;
            if (menuIndex > menuItems.length - 1) menuIndex = 0;
            clearKeys();
        }
        if (firePressed) {
            clearKeys();
            //start game
            if (menuIndex == 0) {
                stage = 0;
                // Five lives, and runLoading adds one for each later stage, so during play lives
                // stays at most 9 and fits the single glyph of the lives icon.
                lives = 5;
                stateStep = 0;
                gameOver = 0;
                state = 4;
                //unload menu graphics
                for (int i = 0; i < menuSprites.length; i++) sprites[menuSprites[i]] = null;
            }
            //game instructions
            if (menuIndex == 1) {
                // stateStep stays nonzero, so returning from state 3 skips the sprite reload and
                // keeps menuIndex.
                textScroll = 0;
                //show help
                currentText = storyText;
                state = 3;
            }
            //info about game
            if (menuIndex == 2) {
                textScroll = 0;
                //show about text
                currentText = aboutText;
                state = 3;
            }
            //quit to OS
            if (menuIndex == 3) {
                //unload menu graphics
                for (int i = 0; i < menuSprites.length; i++) sprites[menuSprites[i]] = null;
                // fontImage is dropped only here, on the way out, since every other screen draws
                // text.
                fontImage = null;
                //set state
                state = -1;
            }
        }
    }
}

/**
 * Scrolls currentText one line per press within 0 to length minus 13, the range drawTextPage
 * needs. The 39-line story allows 0 to 26; the 5-line about text never scrolls because length
 * minus 13 is negative.
 */
private void runHelp() {
    //refresh state
    helpShown = 1;
    clipRegion(this.screenGraphics, 0, 0, 128, 128);
    screenGraphics.drawImage(sprites[35], 0, 0, Graphics.LEFT | Graphics.TOP);
    //draw text
    drawTextPage(currentText, textScroll);
    //scroll help text
    if (upPressed && textScroll > 0) {
        textScroll--;
        clearKeys();
    }
    if ((downPressed && (textScroll < (currentText.length - 13)))) {
        textScroll++;
        clearKeys();
    }
    if (firePressed) {
        // Going back to state 2 with stateStep still nonzero skips the menu's sprite reload.
        helpShown = 0;
        clearKeys();
        //set state
        state = 2;
    }
}

/**
 * The first pass loads /34.png and blacks the screen. If the load throws, stateStep stays 0 and
 * the load is retried next frame. Setting frame to -1 makes the loop's increment give frame 0 on
 * the next pass.
 */
private void runEnding() {
    if (stateStep == 0) {
        try {
            //load ending image
            endingImage = Image.createImage("/34.png");
            stateStep++;
            //init screen half
            frame = -1;
            screenGraphics.setColor(0);
            clipRegion(screenGraphics, 0, 0, 128, 128);
            screenGraphics.fillRect(0, 0, 128, 128);
        } catch (Exception e) {
            return;
        }
    } else {
        //init screen counter
        int t = frame >> 1;
        //draw screen halfs
        int b, lineY, textY;
        // The image is revealed in 8-row bands. Band i opens from its middle rows 3 and 4, one row
        // further up and down per t, from t = i until rows 0 and 7 at t = i + 3. At t 1, band 0
        // gets rows 2 and 5 and band 1 gets rows 11 and 12. Each t lasts two frames. The last of
        // the 16 bands, i 15, finishes at t 18, hence t < 19. The screen is not cleared, so
        // revealed rows build up.
        if (t < 19) {
            for (int i = 0; i < t + 1; i++) {
                // b is the band's top row offset, 3 - (t - i); it is negative for bands that
                // finished earlier, which are skipped.
                b = 3 - t + i;
                if (b >= 0) {
                    //top
                    lineY = i * 8 + b;
                    clipRegion(screenGraphics, 0, lineY, 128, 1);
                    screenGraphics.drawImage(endingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    //bottom
                    lineY = i * 8 + 4 + t - i;
                    clipRegion(screenGraphics, 0, lineY, 128, 1);
                    screenGraphics.drawImage(endingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            //entire screen area
            clipRegion(screenGraphics, 0, 0, 128, 128);
            screenGraphics.drawImage(endingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            //print text
            textY = (128 - (endingText.length * 10)) / 2;
            int x;
            for (int i = 0; i < endingText.length; i++) {
                // Each line slides in from the right at 5 px per frame, 40 px behind the line
                // above, and stops at its centered x. OH NOOOOO!, 10 chars, is at 188 on frame 38
                // and stops at 53 from frame 65.
                x = 128 + 150 - (frame - 20) * 5 + i * 40;
                b = (128 - (endingText[i].length() * 5)) / 2;
                if (x < b) x = b;
                drawText(x, textY, endingText[i], 0);
                textY += 10;
            }
            // Fire is only read once the reveal is over, from frame 38 on.
            if (firePressed) {
                clearKeys();
                state = 8;
                stateStep = 0;
                endingImage = null;
            }
        }
    }
}

/**
 * The first pass paints LOADING... and returns, so the text reaches the display before the slow
 * loading on the second pass. On that pass stage is the zero-based level to start; 5 means all
 * five are done and leads to the ending.
 */
private void runLoading() {
    if (stateStep == 0) {
        screenGraphics.setColor(0);
        clipRegion(screenGraphics, 0, 0, 128, 128);
        screenGraphics.fillRect(0, 0, 128, 128);
        //loading text will be shown here
        drawText(0, 0, "LOADING...", GameCanvas.H_CENTER | GameCanvas.V_CENTER);
        stateStep++;
    } else {
        //free memory, if needed
        System.gc();
        //increment lives
        if (stage > 0) lives++;
        //start next level
        if (stage < 5) {
            //load images for levels
            loadSprites(playerSprites);
            // loadLevel fills levelTiles, maxX and actors, which runGame needs, and sets stage to
            // the same value again.
            loadLevel(stage + 1);
            //set player in default position
            this.frame = 0;
            // x 24 gives screenX 12, and y 80 is the floor line, the top of map row 5, where the
            // ground test looks for solid tiles.
            playerX = 24;
            playerY = 80;
            scrollColumn = 0;
            // -1 never equals a page start, so runGame redraws the tile cache on its first pass.
            cachedColumn = -1;
            facingRight = true;
            actorImage = sprites[8];
            playerState = 0;
            touchedEnemy = 0;
            //set state
            state = 5;
            // Exit exists only during play; runGame removes it at a level's end and loadMainMenu
            // on the way to the menu.
            addCommand(exitCommand);
        } else {
            stateStep = 0;
            state = 7;
        }
    }
}

/**
 * Draws a strip of two 24-px cells so that the cell inside the caller's 24-px clip matches facing.
 * Facing right shows cell 0 at x; facing left shifts the image 24 px so cell 1 lands in the clip.
 * y is the foot line, hence y - 24. Drawing goes to screenGraphics; g is not read.
 */
public final void drawActor(final Graphics g, int x, int y, Image image) {
    if (facingRight) screenGraphics.drawImage(image, x, y - 24, Graphics.LEFT | Graphics.TOP);
    else screenGraphics.drawImage(image, x - 24, y - 24, Graphics.LEFT | Graphics.TOP);
}

/**
 * Puts the player at the first column of the current page, but no further left than x 24. With
 * scrollColumn 8, x is 134, its column (134 - 2) >> 4 is 8, and screenX is 6 - 12 = -6. Costs one
 * life and raises gameOver at 0. Object records keep their state.
 */
public final void respawn() {
    playerX = (scrollColumn * 16) + 6;
    if (playerX < 24) playerX = 24;
    playerY = 80;
    playerState = 0;
    facingRight = true;
    actorImage = sprites[8];
    animFrame = 0;
    touchedEnemy = 0;
    //decrement lives, raise "game over" flag
    lives--;
    if (lives == 0) gameOver = 1;
}

/**
 * Renders the 8 map columns from scrollColumn into levelImage and records the page in
 * cachedColumn. Tileset 20 + stage holds 16-px tiles, 8 per row, so tile 13 is cell column 13 & 7
 * = 5, row 13 >> 3 = 1, drawn offset by -80, -16. Map index is column + row * levelWidth.
 */
public final void redrawTiles() {
    int x, y;
    byte tile = 0;
    for (int j = 0; j < levelHeight; j++) {
        //draw contents
        for (int i = 0; i < 8; i++) {
            tile = levelTiles[scrollColumn + i + j * levelWidth];
            x = i * 16;
            y = j * 16;
            // levelGraphics is clipped directly because clipRegion always sets the clip on
            // screenGraphics.
            levelGraphics.setClip(x, y, 16, 16);
            levelGraphics.drawImage(sprites[20 + stage], x - (tile & 7) * 16, y - (tile >> 3) * 16, Graphics.LEFT | Graphics.TOP);
        }
    }
    cachedColumn = scrollColumn;
}

/**
 * One play frame: clamp x, pick the page, copy the tile cache, overlay animated tiles, apply
 * gravity and input, then run the state step that draws and moves the player, then updateObjects
 * and the lives icon. playerState: 0 stand, 1 walk, 2 sit, 3 jump, 4 fall, 5 die, 6 finish.
 * Objects run after the player, so a touchedEnemy they set acts on the next frame.
 */
private void runGame() {
    if (gameOver == 0) {
        //don't let player go out of level dimensions
        if (playerX < 2) playerX = 2;
        // Passing maxX starts the finish only on the floor line; in the air x is just held at maxX
        // until the player lands.
        if ((playerX > maxX) && (playerState != 6)) {
            playerX = maxX;
            if (playerY == 80) {
                stateTimer = 0;
                endFrame = 0;
                playerState = 6;
            }
        }
        //change provided portion of level bitmap
        scrollColumn = (playerX / 128) << 3;
        if (scrollColumn != cachedColumn) redrawTiles();
        //draw level bitmap onto screen
        clipRegion(screenGraphics, 0, 0, 128, 128);
        screenGraphics.drawImage(levelImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        //draw level
        int x, y, column, t, off;
        byte tile = 0;
        for (int j = 0; j < levelHeight; j++) {
            //draw contents
            for (int i = 0; i < 8; i++) {
                tile = levelTiles[scrollColumn + i + j * levelWidth];
                x = i * 16;
                y = j * 16;
                // Tile 16 in stages 0 to 2 gets a four-cell strip in the lower half of its cell,
                // one cell per 4 frames. Tile 15 in stage 4 gets the three-cell strip 17 in the
                // upper half. Stage 3 has no overlays.
                if (stage != 3) {
                    //draw movable platforms
                    if ((tile == 16) && (stage < 3)) {
                        y += 8;
                        clipRegion(screenGraphics, x, y, 16, 8);
                        screenGraphics.drawImage(sprites[16], x - ((frame >> 2) & 3) * 16, y, Graphics.LEFT | Graphics.TOP);
                    } else if ((tile == 15) && (stage == 4)) {
                        clipRegion(screenGraphics, x, y, 16, 8);
                        t = (frame >> 2) % 3;
                        screenGraphics.drawImage(sprites[17], x - t * 16, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        //find actual position of player's sprite
        screenX = (playerX % 128) - 12;
        //draw player
        clipRegion(screenGraphics, screenX, playerY - 24, 24, 24);
        // A hit forces state 5. y is rounded down to a multiple of 4 because falls move 4 px and
        // the ground test needs y % 16 == 0: a hit at y 77 mid-jump becomes 76, and 76 + 4 lands
        // on 80, whereas 77 would never reach a multiple of 16.
        if (touchedEnemy == 1) {
            playerState = 5; //fall
            playerY = (playerY / 4) * 4;
        }
        // Jumping and finishing skip gravity and input. The jump table's y steps sum to 0, so a
        // jump ends on its starting line.
        if ((playerState != 3) && (playerState != 6)) {
            byte groundTile = 0;
            // The ground cell is the one under x - 2 in map row y >> 4, the row whose top is the
            // foot line; below the map it counts as 0.
            column = (playerX - 2) >> 4;
            t = playerY >> 4;
            if (t < levelHeight) groundTile = levelTiles[column + t * levelWidth];
            else groundTile = 0;
            //player falling if there no ice ledge beneath him
            if (!((groundTile == 13) || (groundTile == 15)) || (playerY % 16) != 0) {
                // Only tiles 13 and 15 hold the player, and only with the feet exactly on a row
                // top; otherwise the player drops 4 px this frame. From the floor line, a fall
                // passes 152 after 19 frames and respawns.
                playerState = 4;
                playerY += 4;
            }
            //or being killed by the crusher ;)
            if ((groundTile == 15) && (playerState != 5)) {
                // Tile 15 holds the player but starts the death animation. updateObjects writes 15
                // into the floor row when a type 2 object completes.
                playerState = 5;
                animFrame = 0;
            }
            //let player die also in case when he falls too far
            if (playerY > 152) respawn();
            //change state of player, according to pushed buttons
            if ((playerState != 4) && (playerState != 5)) {
                // Right wins over left when both are set, sitting wins over walking, and jumping
                // wins over all. Input is read only when not falling or dying.
                playerState = 0;
                if (leftPressed) {
                    playerState = 1;
                    actorImage = sprites[9];
                    facingRight = false;
                }
                if (rightPressed) {
                    playerState = 1;
                    actorImage = sprites[8];
                    facingRight = true;
                }
                if (downPressed) playerState = 2;
                if (upPressed) {
                    playerState = 3;
                    jumpStep = 0;
                }
            }
        }
        //perform actions according to state of player
        int dir = 0;
        if (facingRight) dir = 1;
        else dir = -1;
        switch (playerState) {
            case 0: //standing
                walkFrame = 0;
                stateTimer = 0;
                drawActor(screenGraphics, screenX, playerY, sprites[13]);
                break;
            case 1: //go left or right
                // walkFrame & 3 picks one of four 24-px cells of the facing sheet. Because
                // standing resets stateTimer to 0, the first 2 px step comes on the sixth frame of
                // walking and then every fifth.
                screenGraphics.drawImage(actorImage, screenX - ((walkFrame & 3) * 24), playerY - 24, Graphics.LEFT | Graphics.TOP);
                if (stateTimer > 4) {
                    walkFrame++;
                    stateTimer = 0;
                    playerX += (dir * 2); 
                }
                stateTimer++;
                break;
            case 2: //sit down
                drawActor(screenGraphics, screenX, playerY, sprites[10]);
                break;
            //jump
            case 3:
                // With stateTimer counting 0 to 3, each jumpStep lasts 4 frames. Steps 1 to 5 add
                // the pairs (6, -3), (8, -4), (9, -2), (6, 4), (5, 5), for 34 px forward and no
                // net height; pair 0 is never applied because jumpStep is raised before indexing.
                // Steps 3 and 4 show walk cell 3.
                if ((jumpStep == 0) || (jumpStep == 5)) drawActor(screenGraphics, screenX, playerY, sprites[10]);
                if ((jumpStep == 1) || (jumpStep == 2)) drawActor(screenGraphics, screenX, playerY, sprites[12]);
                if ((jumpStep == 3) || (jumpStep == 4)) screenGraphics.drawImage(actorImage, screenX - 72, playerY - 24, Graphics.LEFT | Graphics.TOP);
                if (stateTimer > 2) {
                    stateTimer = 0;
                    jumpStep++;
                    if (jumpStep == 6) playerState = 0;
                    else {
                        playerX += jumpOffsets[jumpStep * 2 ] * dir;
                        playerY += jumpOffsets[jumpStep * 2 + 1];
                    }
                } else stateTimer++;
                break;
            case 4: //fall down
                // The gravity step above moved playerY by 4 after the player clip was set, so the
                // clip is set again.
                clipRegion(screenGraphics, screenX, playerY - 24, 24, 24);
                drawActor(screenGraphics, screenX, playerY, sprites[13]);
                break;
            //dying by crusher
            case 5:
                // Three 24-px cells of sprite 11, shown for 14 frames each; after the third comes
                // respawn, which also clears touchedEnemy.
                screenGraphics.drawImage(sprites[11], screenX - (animFrame * 24), playerY - 24, Graphics.LEFT | Graphics.TOP);
                if (stateTimer > 12) {
                    stateTimer = 0;
                    animFrame++;
                    if (animFrame > 2) {
                        animFrame = 2;
                        respawn();
                    }
                } else stateTimer++;
                break;
            //finish stage
            case 6:
                // Four cells, 10 frames each, then a fifth, blank step. After it, state 6 makes
                // nextLevel run on the next pass. Stage 4 uses strip 15.
                if (stage != 4) t = 14;
                else t = 15;
                if (endFrame != 4) screenGraphics.drawImage(sprites[t], screenX - endFrame * 24, playerY - 24, Graphics.LEFT | Graphics.TOP);
                if (stateTimer > 8) {
                    stateTimer = 0;
                    endFrame++;
                    if (endFrame > 4) {
                        endFrame = 4;
                        // runLoading adds the command back for the next level.
                        this.removeCommand(exitCommand);
                        state = 6;
                    }
                } else stateTimer++;
                break;
        }
        //find out, whether the collision with bonus / resp point / crumble occured
        updateObjects();
        //draw lives icon
        off = 3;
        // The icon sits 3 px in from the top right, and the count is drawn as one glyph beside it.
        x = 128 - sprites[18].getWidth() - off;
        y = off;
        clipRegion(screenGraphics, 0, 0, 128, 128);
        screenGraphics.drawImage(sprites[18], x, y, Graphics.LEFT | Graphics.TOP);
        drawSmallGlyph(x + 12, y + 3, lives, screenGraphics);
    } else {
        //draw GAME OVER
        drawText(0, 0, "GAME OVER", GameCanvas.H_CENTER | GameCanvas.V_CENTER);
        //exit to menu
        if (firePressed) {
            // GAME OVER is drawn over the last play frame. Fire goes through loadMainMenu, which
            // frees the level.
            clearKeys();
            state = 8;
            stateStep = 0;
        }
    }
}

public final int triggerObjectsAt(int column) {
    int objectIndex = -1;
    int t;
    //find object at current player column and remember it's position
    for (int i = 0; i < actors.length; i += 8) {
        // Records sharing a trigger column all activate on the same pass.
        if (actors[i] == column) {
            //and if player is standing on ice
            if (playerY == 80) {
                actors[i + 4] = 1;
                //remember location of object
                objectIndex = i >> 3;
                if (stage < 3) t = 25;
                else t = 25 + stage - 2;
                //check whether it is ice
                if (levelTiles[actors[i] + levelWidth * 5] == 13) {
                    clipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(sprites[t], (actors[i] - scrollColumn) * 16, 80, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
    return objectIndex;
}

/**
 * Advances and draws each active record whose object column lies on the current page; off-page
 * objects stay frozen. Byte 5 is a delay counter and byte 6 the frame. The frame rises by one each
 * time the delay wraps: every 4 passes for most types and every 8 for types 2 and 3. Objects draw
 * over the player. Some types write floor row 5 of levelTiles or set touchedEnemy.
 */
public final void updateObjects() {
    //find out, whether the collision performed
    int playerScreenX, t, bottom, cell = 0, lastBottom, y, type;
    int objectX = 0, objectY = 0; //position of object
    // Same column formula as runGame's ground test, so triggers and hits use the cell under the
    // player's feet.
    int playerColumn = (playerX - 2) >> 4;
    //trigger object at current player position
    triggerObjectsAt(playerColumn);
    //find out, whether the collision performed
    playerScreenX = (playerX % 128) - 12;
    for (int i = 0; i < actors.length; i += 8) {
        //object is active and active for painting
        if ((actors[i + 4] == 1) && (actors[i + 1] >= scrollColumn) && (actors[i + 1] <= (scrollColumn + 7))) {
            //bonus
            if ((type = actors[i + 3]) == 1) {
                // Type 1 drops onto the floor line and bounces. Its bottom edge sits at 80 minus
                // bounceHeights[frame]: 26 at frame 1, 80 at frame 9, 76 at 10 and 80 at 11, where
                // it stays. The frame rises before drawing, so frame 0 is only used as the
                // previous edge.
                if (actors[i + 5] == 0) actors[i + 6]++;
                if (actors[i + 6] > 11) {
                    actors[i + 6] = 11;
                }
                clipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                // Sprite 31 for stages 0 to 2, then 32 and 33.
                if (stage < 3) t = 31;
                else t = 31 + stage - 2;
                y = playerY - 24;
                if (actors[i + 6] != 0) lastBottom = 80 - bounceHeights[actors[i + 6] - 1];
                else lastBottom = 0;
                // A player standing on the floor has sprite top 56. That lies in the band 51 to 60
                // swept at frame 7, so frame 7 is the frame that hits a standing player.
                bottom = 80 - bounceHeights[actors[i + 6]];
                // The object's bottom edge moves from lastBottom to bottom on this frame. It hits
                // when the player's sprite top lies in that band in the same column. At frame 1,
                // for example, the band is 24 to 26.
                if ((y >= lastBottom) && (playerColumn == actors[i + 1]) && (bottom > y)) touchedEnemy = 1;
                // The sprite is drawn with its bottom edge on bottom, at the object's column
                // within the page.
                screenGraphics.drawImage(sprites[t], (actors[i + 1] - scrollColumn) * 16, bottom - sprites[t].getHeight(), Graphics.LEFT | Graphics.TOP);
                actors[i + 5]++;
                if (actors[i + 5] > 3) actors[i + 5] = 0;
            }
            //cracking ice
            if ((type == 2) || (type == 3)) {
                // Types 2 and 3 animate the upper 8 rows of a floor cell: type 2 shows cells 0 to
                // 4, type 3 shows 4 down to 0. At frame 4 the map tile is rewritten, to 15 for
                // type 2, which kills whoever stands on it, and to 13 for type 3, which holds the
                // player. levelImage is not redrawn, so its cache shows the new tile only after
                // the next page redraw.
                objectX = (actors[i + 1] - scrollColumn) * 16;
                objectY = 80;
                clipRegion(screenGraphics, objectX, objectY, 16, 8);
                if (type == 2) cell = actors[i + 6];
                else cell = 4 - actors[i + 6];
                if (stage < 3) t = 28;
                else t = 28 + stage - 2;
                screenGraphics.drawImage(sprites[t], objectX - cell * 16, objectY, Graphics.LEFT | Graphics.TOP);
                //crusher
                if ((actors[i + 6] == 4) && (stage == 4) && (type == 2)) {
                    screenGraphics.drawImage(sprites[17], objectX - ((frame >> 2) % 3) * 16, objectY, Graphics.LEFT | Graphics.TOP);
                }
                // The delay counts 1 to 7 and then 0, so the frame advances every 8 passes and
                // reaches 4, writing the tile, on the 32nd pass after activation.
                actors[i + 5]++;
                if (actors[i + 5] > 7) actors[i + 5] = 0;
                if (actors[i + 5] == 0) actors[i + 6]++;
                if (actors[i + 6] == 4) {
                    if (type == 2) t = 15;
                    else t = 13;
                    levelTiles[actors[i + 1] + levelWidth * 5] = (byte) t;
                }
                if (actors[i + 6] > 4) actors[i + 6] = 4;
            }
            //trap
            if (type == 4) {
                // Type 4 drops onto the floor line by bounceOffsets, from y 13 at frame 1, and the
                // clip from y 24 hides what is above that. This branch sets no hit. Once the frame
                // passes 11 it is held at 11 and the floor tile becomes 13, which holds the
                // player.
                if (actors[i + 5] == 0) actors[i + 6]++;
                if (actors[i + 6] > 11) {
                    actors[i + 6] = 11;
                    //disable trap
                    levelTiles[actors[i + 1] + levelWidth * 5] = 13;
                }
                clipRegion(screenGraphics, 0, 24, screenWidth, screenHeight);
                // Sprite 5, then 6 and 7 from stage 3.
                if (stage < 3) t = 5;
                else t = 5 + stage - 2;
                screenGraphics.drawImage(sprites[t], (actors[i + 1] - scrollColumn) * 16, 80 - bounceOffsets[actors[i + 6]], Graphics.LEFT | Graphics.TOP);
                actors[i + 5]++;
                if (actors[i + 5] > 3) actors[i + 5] = 0;
            }
            //shooter
            if ((type == 5) || (type == 7)) {
                // Types 5 and 7 sit above the floor as 8-px cells of sprite 0 or 2, at (12, -44)
                // or (14, -40) from the cell corner. Frames 1 to 3 show cells 0 to 2, frames 4 and
                // 5 fire, 6 shows cell 0, and 7 hides it. The firing frames are first drawn on the
                // 17th pass after activation and last 8 passes.
                objectX = (actors[i + 1] - scrollColumn) * 16;
                objectY = 80;
                if (type == 5) {
                    objectX += 12;
                    objectY -= 44;
                    t = 0;
                } else {
                    objectX += 14;
                    objectY -= 40;
                    t = 2;
                }
                // The beam aims at the player's center x and foot line, 12 px higher while
                // jumping.
                int pX = playerScreenX + 12, pY = playerY;
                if (playerState == 3) pY -= 12;
                if (actors[i + 6] == 1) cell = 0;
                if (actors[i + 6] == 2) cell = 1;
                if (actors[i + 6] == 3) cell = 2;
                // While firing, touchedEnemy is set with no test of the player's position.
                if ((actors[i + 6] == 4) || (actors[i + 6] == 5)) {
                    cell = 1;
                    //draw shoot
                    clipRegion(screenGraphics, objectX, objectY, 8, 8);
                    screenGraphics.drawImage(sprites[t], objectX - 8, objectY, Graphics.LEFT | Graphics.TOP);
                    clipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                    if (type == 5) drawDoubleLine(objectX + 3, objectY + 4, pX, pY, 0xffff00, 0xff9100, 0);
                    else drawDoubleLine(objectX + 3, objectY + 4, pX, pY, 0xB6FFFF, 0x91FFFF, 0);
                    //player is hit
                    touchedEnemy = 1;
                }
                if (actors[i + 6] == 6) cell = 0;
                if (actors[i + 6] == 7) cell = 3;
                if ((cell != 3) && (actors[i + 6] != 4) && (actors[i + 6] != 5)) {
                    clipRegion(screenGraphics, objectX, objectY, 8, 8);
                    screenGraphics.drawImage(sprites[t], objectX - cell * 8, objectY, Graphics.LEFT | Graphics.TOP);
                }
                actors[i + 5]++;
                if (actors[i + 5] > 3) actors[i + 5] = 0;
                if (actors[i + 5] == 0) actors[i + 6]++;
                if (actors[i + 6] > 7) actors[i + 6] = 7;
            }
            //rocket trap
            if ((type == 6) || (type == 8)) {
                // Types 6 and 8 follow the same cycle with 16-px cells of sprite 1 or 4, firing
                // two beams from either side of the object.
                objectX = (actors[i + 1] - scrollColumn) * 16;
                objectY = 80;
                if (type == 8) {
                    objectX += 8;
                    objectY -= 46;
                    t = 4;
                } else {
                    objectX += 8;
                    objectY -= 40;
                    t = 1;
                }
                int pX = playerScreenX + 12, pY = playerY;
                if (playerState == 3) pY -= 12;
                if (actors[i + 6] == 1) cell = 0;
                if (actors[i + 6] == 2) cell = 1;
                if (actors[i + 6] == 3) cell = 2;
                if ((actors[i + 6] == 4) || (actors[i + 6] == 5)) {
                    cell = 1;
                    //draw shoot
                    clipRegion(screenGraphics, objectX, objectY, 16, 8);
                    screenGraphics.drawImage(sprites[t], objectX - 16, objectY, Graphics.LEFT | Graphics.TOP);
                    clipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                    if (type == 8) {
                        drawDoubleLine(objectX + 2, objectY + 4, pX, pY, 0xffffff, 0x24B655, 0);
                        drawDoubleLine(objectX + 11, objectY + 4, pX, pY, 0xffffff, 0x24B655, 0);
                    } else {
                        drawDoubleLine(objectX + 3, objectY + 4, pX, pY, 0xB6FFFF, 0x91FFFF, 0);
                        drawDoubleLine(objectX + 10, objectY + 4, pX, pY, 0xB6FFFF, 0x91FFFF, 0);
                    }
                    //player is hit
                    touchedEnemy = 1;
                }
                if (actors[i + 6] == 6) cell = 0;
                if (actors[i + 6] == 7) cell = 3;
                if ((cell != 3) && (actors[i + 6] != 4) && (actors[i + 6] != 5)) {
                    clipRegion(screenGraphics, objectX, objectY, 16, 8);
                    screenGraphics.drawImage(sprites[t], objectX - cell * 16, objectY, Graphics.LEFT | Graphics.TOP);
                }
                actors[i + 5]++;
                if (actors[i + 5] > 3) actors[i + 5] = 0;
                if (actors[i + 5] == 0) actors[i + 6]++;
                if (actors[i + 6] > 7) actors[i + 6] = 7;
            }
            //darts trap
            if (type == 9) {
                // Type 9 draws 8-px cells of sprite 3 at y 58, 3 px left of its column. While
                // firing, a 3-px band on rows 60 to 62 runs from the dart to x 0, and every player
                // state but sitting, state 2, is hit.
                objectX = (actors[i + 1] - scrollColumn) * 16;
                objectX -= 3;
                if (actors[i + 6] == 1) cell = 0;
                if (actors[i + 6] == 2) cell = 1;
                if (actors[i + 6] == 3) cell = 2;
                if ((actors[i + 6] == 4) || (actors[i + 6] == 5)) {
                    cell = 1;
                    //draw shoot
                    clipRegion(screenGraphics, objectX, 58, 8, 8);
                    screenGraphics.drawImage(sprites[3], objectX - 8, 58, Graphics.LEFT | Graphics.TOP);
                    clipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                    drawOutlineLine(objectX + 2, 60, 0, 0xff55, 0x24B655);
                    //player is hit unless sitting down
                    if (playerState != 2) touchedEnemy = 1;
                }
                if (actors[i + 6] == 6) cell = 0;
                if (actors[i + 6] == 7) cell = 3;
                if ((cell != 3) && (actors[i + 6] != 4) && (actors[i + 6] != 5)) {
                    clipRegion(screenGraphics, objectX, 58, 8, 8);
                    screenGraphics.drawImage(sprites[3], objectX - cell * 8, 58, Graphics.LEFT | Graphics.TOP);
                }
                actors[i + 5]++;
                if (actors[i + 5] > 3) actors[i + 5] = 0;
                if (actors[i + 5] == 0) actors[i + 6]++;
                if (actors[i + 6] > 7) actors[i + 6] = 7;
            }
        }
    }
}

/**
 * With fillMode 0, draws a beam 3 px wide: a line one pixel right of x in color, flanked by lines
 * at x and x + 2 in color2. Any other fillMode draws only the middle line, in color2.
 */
public final void drawDoubleLine(final int x, final int y, final int x2, final int y2, final int color, final int color2, final int fillMode) {
    //draw transparent beam
    if (fillMode == 0) screenGraphics.setColor(color);
    else screenGraphics.setColor(color2);
    screenGraphics.drawLine(x + 1, y, x2 + 1, y2);
    if (fillMode == 0) {
        screenGraphics.setColor(color2);
        screenGraphics.drawLine(x, y, x2, y2);
        screenGraphics.drawLine(x + 2, y, x2 + 2, y2);
    }
}

/**
 * Draws a horizontal band from x to x2: the middle row y + 1 in color, with rows y and y + 2 in
 * color2.
 */
public final void drawOutlineLine(final int x, final int y, final int x2, final int color, final int color2) {
    //draw fat line
    screenGraphics.setColor(color);
    screenGraphics.drawLine(x, y + 1, x2, y + 1);
    //and an outline
    screenGraphics.setColor(color2);
    screenGraphics.drawLine(x, y, x2, y);
    screenGraphics.drawLine(x, y + 2, x2, y + 2);
}

/**
 * unloadLevel chooses which sprite list to free from stage, so it must run before stage is raised.
 * After level 5, stage becomes 5 and runLoading goes on to the ending.
 */
public final void nextLevel() {
    //unload current level and load the next one
    unloadLevel();
    stage++;
    stateStep = 0;
    state = 4;
}

/**
 * screenImage stays null until initScreens runs on the game thread, while the platform may request
 * a paint as soon as the constructor makes the canvas current. The area around the centered
 * 128x128 image is filled black; on a 176x208 canvas the image sits at 24, 40.
 */
public final void paint(Graphics g) {
    if (screenImage != null) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(screenImage, (screenWidth - 128) / 2, (screenHeight - 128) / 2, Graphics.LEFT | Graphics.TOP);
    }
}

/**
 * Called after a handled menu or help key so that one press acts once even if the key is held, and
 * by keyReleased.
 */
private void clearKeys() {
    upPressed = false;
    downPressed = false;
    leftPressed = false;
    rightPressed = false;
    firePressed = false;
}

/**
 * Sets flags from the game action and also directly from number keys 2, 4, 5, 6 and 8, so those
 * keys work whatever game action the device gives them; both switches may set the same flag. Flags
 * stay set until keyReleased or clearKeys, so holding a direction keeps the player walking.
 */
public final void keyPressed(int keyCode) {
    switch (this.getGameAction(keyCode)) {
        case UP:
            upPressed = true;
            break;
        case LEFT:
            leftPressed = true;
            break;
        case RIGHT:
            rightPressed = true;
            break;
        case DOWN:
            downPressed = true;
            break;
        case FIRE:
            firePressed = true;
            break;
    }
    switch (keyCode) {
        case KEY_NUM2:
            upPressed = true;
            return;
        case KEY_NUM4:
            leftPressed = true;
            return;
        case KEY_NUM5:
            firePressed = true;
            break;
        case KEY_NUM6:
            rightPressed = true;
            return;
        case KEY_NUM8:
            downPressed = true;
            return;
    }
}

/**
 * Set to 1 while help or about text is shown; keyReleased reads it.
 */
public int helpShown;

/**
 * Any release clears all five flags, so releasing one of two held keys drops the other too.
 * Outside help, a press and release that both fall between two passes are lost.
 */
public final void keyReleased(int keyCode) {
    if (helpShown == 0) clearKeys();
}

/**
 * Exit acts only during play, and it leads back to the menu through loadMainMenu rather than out
 * of the application; quitting is the menu's EXIT item.
 */
public final void commandAction(Command c, Displayable d) {
    if ((state == 5) && (c == exitCommand)) {
        state = 8;
        stateStep = 0;
    }
}

/**
 * The font sheet has cells 8 px wide and 9 px tall, 8 per row, indexed by character code minus 32.
 * Each glyph shows 5x8 pixels, skipping the cell's top row, and text advances 5 px per char. For
 * A, code 65, index 33 is column 1, row 4, so the sheet is drawn at x - 8, y - 37. H_CENTER
 * replaces x and V_CENTER sets y to 60; LOADING..., 10 chars, starts at x 39.
 */
public final void drawText(int x, int y, String s, int align) {
    if ((align & GameCanvas.H_CENTER) == GameCanvas.H_CENTER) x = (128 - (s.length() * 5)) / 2;
    if ((align & GameCanvas.V_CENTER) == GameCanvas.V_CENTER) y = 60;
    int c;
    for (int l = 0; l < s.length(); l++) {
        c = s.charAt(l) - 32;
        clipRegion(screenGraphics, x, y, 5, 8);
        screenGraphics.drawImage(fontImage, x - ((c & 7) * 8), y - (c >> 3) * 9 - 1, Graphics.LEFT | Graphics.TOP);
        x += 5;
    }
}

/**
 * Draws up to 13 lines, 8 px apart and centered vertically: 13 lines start at y 12, the 5-line
 * about text at 44. firstLine must leave a full page after it, as runHelp ensures, or the loop
 * indexes past the array. Sprite 40 holds two 12-px arrow cells, and the bottom arrow is drawn 12
 * px left of its clip to show the second cell.
 */
public final void drawTextPage(String[] text, int firstLine) {
    int len = text.length;
    if (text.length > 13) {
        len = 13;
        if (firstLine != 0) {
            //draw top scroll arrow
            clipRegion(screenGraphics, 58, 3, 12, 7);
            screenGraphics.drawImage(sprites[40], 58, 3, Graphics.LEFT | Graphics.TOP);
        }
        if ((firstLine + 13) < text.length) {
            //draw bottom scroll arrow
            clipRegion(screenGraphics, 58, 118, 12, 7);
            screenGraphics.drawImage(sprites[40], 46, 118, Graphics.LEFT | Graphics.TOP);
        }
    }
    //find y start position to center the list vertical
    int y = (128 - (len * 8)) / 2;
    //draw the list
    for (int l = firstLine; l < firstLine + len; l++) {
        drawText(0, y, text[l], GameCanvas.H_CENTER);
        y += 8;
    }
}

/**
 * Adding 16 maps digits 0 to 9 onto drawText's glyph index for the characters 0 to 9, since
 * drawText subtracts 32 from the code and 0 is code 48. gr is clipped directly, not through
 * clipRegion.
 */
public final void drawSmallGlyph(int x, int y, int digit, Graphics gr) {
    //only numbers could be drawn
    digit = digit + 16;
    gr.setClip(x, y, 5, 8);
    gr.drawImage(fontImage, x - ((digit & 7) * 8), y - (digit >> 3) * 9 - 1, Graphics.LEFT | Graphics.TOP);
}

/**
 * Loads each listed number N from /N.png into sprites[N]. An exception ends the loop silently,
 * leaving that entry and the later ones as they were.
 */
public final void loadSprites(byte[] spriteNumbers) {
    try {
        for (int i = 0; i < spriteNumbers.length; i++) {
            sprites[spriteNumbers[i]] = Image.createImage("/" + spriteNumbers[i] + ".png");
        }
    } catch (Exception e) {}
    System.gc();
}

/**
 * Reads /levelN.bin: a width byte, a height byte, then width * height tile bytes row by row,
 * indexed as column + row * width. Exceptions are swallowed. maxX is where the finish starts: a
 * 128-column level gives 2026. Numbers outside 1 to 5 load no sprites or objects.
 */
public final void loadLevel(int number) {
    //load map data
    String mapfile = "/level" + number + ".bin";
    try {
        InputStream is = mapfile.getClass().getResourceAsStream(mapfile);
        levelWidth = is.read();
        levelHeight = is.read();
        levelTiles = new byte[levelWidth * levelHeight];
        for (int i = 0, l = levelTiles.length; i < l; i++) levelTiles[i] = (byte) is.read();
        is.close();
    } catch (Exception e) {}
    //calculate last available x position for player
    maxX = levelWidth * 16 - 22;
    //load sprites
    stage = number - 1;
    switch (number) {
        case 1:
            loadSprites(level1Sprites);
            loadObjects(level1Objects);
            break;
        case 2:
            loadSprites(level2Sprites);
            loadObjects(level2Objects);
            break;
        case 3:
            loadSprites(level3Sprites);
            loadObjects(level3Objects);
            break;
        case 4:
            loadSprites(level4Sprites);
            loadObjects(level4Objects);
            break;
        case 5:
            loadSprites(level5Sprites);
            loadObjects(level5Objects);
            break;
    }
}

/**
 * Copies the data into a new array because updateObjects changes actors in place. The level
 * templates keep their starting values, so each new load of a level starts every object fresh.
 */
public final void loadObjects(byte[] objects) {
    //allocate action-objects array
    this.actors = new byte[objects.length];
    //assign array
    for (int i = 0; i < actors.length; i++) actors[i] = objects[i];
}

/**
 * Frees the sprite list of level stage + 1 and drops the map and objects. After the ending, stage
 * is 5 and matches no case; nextLevel has already freed level 5's sprites.
 */
public final void unloadLevel() {
    //free some memory occupied by unused sprites
    switch (stage + 1) {
        case 1:
            for (int i = 0; i < level1Sprites.length; i++) sprites[level1Sprites[i]] = null;
            break;
        case 2:
            for (int i = 0; i < level2Sprites.length; i++) sprites[level2Sprites[i]] = null;
            break;
        case 3:
            for (int i = 0; i < level3Sprites.length; i++) sprites[level3Sprites[i]] = null;
            break;
        case 4:
            for (int i = 0; i < level4Sprites.length; i++) sprites[level4Sprites[i]] = null;
            break;
        case 5:
            for (int i = 0; i < level5Sprites.length; i++) sprites[level5Sprites[i]] = null;
            break;
    }
    levelTiles = null;
    actors = null;
}

/**
 * Works in two passes. The first removes Exit, frees level and player sprites and paints
 * LOADING.... The second runs the collector and enters the menu with stateStep 0, whose first pass
 * reloads the menu sprites while this text is still on screen.
 */
public final void loadMainMenu() {
    if (stateStep == 0) {
        //disable exit command
        this.removeCommand(exitCommand);
        //unload some game levels's sprites
        unloadLevel();
        //unload player sprites
        for (int i = 0; i < playerSprites.length; i++) sprites[playerSprites[i]] = null;
        screenGraphics.setColor(0);
        clipRegion(screenGraphics, 0, 0, 128, 128);
        screenGraphics.fillRect(0, 0, 128, 128);
        //loading text will be shown here
        drawText(0, 0, "LOADING...", GameCanvas.H_CENTER | GameCanvas.V_CENTER);
        stateStep++;
    } else {
        //free memory, if needed
        System.gc();
        state = 2;
        stateStep = 0;
    }
}
}
