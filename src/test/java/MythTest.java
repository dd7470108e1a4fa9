/*
 * Runs the Myth MIDlet inside MicroEmulator's Headless host and drives it from JUnit. It presses
 * keys through the emulator's DisplayAccess and reads or writes GameCanvas fields by reflection.
 * After each step it polls a Condition until it holds or 30 seconds pass. Each test starts with
 * startMyth, which waits for a fresh GameCanvas, then uses toMenu, choose, startGame, stand and
 * finishLevel to reach the situation it checks. Helpers that read the game go through the game
 * field, so they only work after startMyth has set it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Plays the real Myth MIDlet in MicroEmulator's Headless host, loaded by its MIDlet class loader
 * as the start command loads it. GameCanvas comes from that loader, so its fields are read by name.
 */
public class MythTest {
    /**
     * State codes compared with the value that state() reads from the canvas class.
     */
    private static final int SPLASH = 1, MENU = 2, TEXT = 3, PLAY = 5, ENDING = 7;
    /**
     * Static because JUnit creates a new test instance for each test method; startMyth uses it to
     * reject the canvas left over from the previous test.
     */
    private static Object lastCanvas;
    private MIDlet myth;
    private DisplayAccess display;
    private Canvas game;

    /**
     * A checked-exception-throwing predicate, so lambdas can call the reflection helpers directly.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startMyth() throws Exception {
        // The canvas does not exist yet when this returns, so the next step polls for it.
        Headless.main(new String[] {"Myth"});
        await("Myth shows a new GameCanvas", () -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            DisplayAccess d = access == null ? null : access.getDisplayAccess();
            Object shown = d == null ? null : d.getCurrent();
            // Any of these can still be null while the emulator starts. The class is matched by
            // name because GameCanvas comes from the MIDlet loader, so an instanceof check against
            // the test's own class would fail.
            if (shown == null || shown == lastCanvas || !shown.getClass().getName().equals("GameCanvas")) return false;
            myth = access.midlet;
            display = d;
            game = (Canvas) shown;
            return true;
        });
        lastCanvas = game;
    }

    // ---- the jobs

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception {
        // The splash is recognised by its image being loaded; on the menu the same field is null
        // again.
        await("the splash", () -> state() == SPLASH && get("splashImageA") != null);
        await("the menu", () -> state() == MENU && get("splashImageA") == null);
    }

    @Test
    public void menuPointerMovesAndWrapsWithArrowsAndNumberKeys() throws Exception {
        toMenu();
        // Four menu items, indexes 0 to 3: UP from 0 wraps to 3, and DOWN from 3 wraps back to 0.
        hold(Canvas.UP, () -> num("menuIndex") == 3);
        hold(Canvas.DOWN, () -> num("menuIndex") == 0);
        // Number key 8 moves down and 2 moves up, like the arrows.
        press(Canvas.KEY_NUM8, () -> num("menuIndex") == 1);
        press(Canvas.KEY_NUM2, () -> num("menuIndex") == 0);
    }

    @Test
    public void helpScrollsToItsLastLineAndBack() throws Exception {
        choose(1);
        await("the story", () -> state() == TEXT && get("currentText") == get("storyText"));
        int last = ((String[]) get("storyText")).length - 13;
        for (int i = 1; i <= last; i++) {
            final int line = i;
            // Each press and release advances exactly one line, so every step waits for the next
            // index.
            hold(Canvas.DOWN, () -> num("textScroll") == line);
        }
        // One more DOWN past the end, with 10 frames for the game to react, must leave the scroll
        // unchanged.
        display.keyPressed(game.getKeyCode(Canvas.DOWN));
        ticks(10);
        assertEquals(last, num("textScroll"));
        hold(Canvas.UP, () -> num("textScroll") == last - 1);
        hold(Canvas.FIRE, () -> state() == MENU);
    }

    @Test
    public void aboutDoesNotScrollAndFireReturns() throws Exception {
        choose(2);
        await("the about page", () -> state() == TEXT && get("currentText") == get("aboutText"));
        display.keyPressed(game.getKeyCode(Canvas.DOWN));
        ticks(10);
        assertEquals(0, num("textScroll"));
        hold(Canvas.FIRE, () -> state() == MENU);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        choose(3);
        // After the exit the emulator's launcher becomes the current MIDlet, but the static state
        // can still be read through the old canvas class.
        await("MicroEmulator's launcher replaces Myth", () -> MIDletBridge.getCurrentMIDlet() != myth);
        assertEquals(-1, state());
    }

    @Test
    public void startBeginsLevelOneWithFiveLivesShown() throws Exception {
        startGame();
        assertEquals(0, num("stage"));
        assertEquals(5, num("lives"));
        assertEquals(24, num("playerX"));
        assertEquals(80, num("playerY"));
        // the HUD draws the lives digit from the font 12 px right of the icon
        Image icon = (Image) ((Object[]) get("sprites"))[18];
        // The icon sits 3 px from the right edge of a 128 px wide screen, and the digit is 12 px
        // right of the icon's left edge. Glyph 21 is taken as the digit 5, and the font sheet is
        // read 8 glyphs to a row.
        final int x = 128 - icon.getWidth() - 3 + 12, glyph = 5 + 16;
        // For glyph 21 this gives column 21 & 7 = 5, so x = 40, and row 21 >> 3 = 2, so y = 2 * 9
        // + 1 = 19.
        final int[] font = pixels((Image) get("fontImage"), (glyph & 7) * 8, (glyph >> 3) * 9 + 1);
        await("the lives digit 5 on screen", () -> {
            int[] shown = pixels((Image) get("screenImage"), x, 6);
            // Only fully opaque font pixels must match the screen; transparent ones may show
            // anything behind them.
            for (int i = 0; i < font.length; i++) if ((font[i] >>> 24) == 255 && font[i] != shown[i]) return false;
            return true;
        });
    }

    @Test
    public void playerWalksSitsAndJumps() throws Exception {
        startGame();
        hold(Canvas.LEFT, () -> num("playerX") <= 22);
        assertFalse(bool("facingRight"));
        hold(Canvas.RIGHT, () -> num("playerX") >= 30);
        assertTrue(bool("facingRight"));
        // Holding DOWN sits (state 2); releasing it returns to standing (0).
        hold(Canvas.DOWN, () -> num("playerState") == 2);
        await("standing", () -> num("playerState") == 0);
        final int x = num("playerX");
        hold(Canvas.UP, () -> num("playerState") == 3);
        await("landing", () -> num("playerState") == 0);
        // The jump goes 34 px forward from where it started and lands back on the ground at y 80.
        assertEquals(x + 34, num("playerX"));
        assertEquals(80, num("playerY"));
    }

    @Test
    public void aTriggeredRockHitsAndThePlayerRespawnsAtThePageEdge() throws Exception {
        startGame();
        // Byte 4 of actor record 3 goes from 0 to 1 once the player reaches column 18.
        assertEquals(0, actor(3, 4));
        stand(18);
        await("the rock starts", () -> actor(3, 4) == 1);
        await("the death", () -> num("playerState") == 5);
        await("the respawn", () -> num("lives") == 4);
        // The respawn point 16 * 16 + 6 = 262 is a column start plus 6, not the place of death.
        assertEquals(16 * 16 + 6, num("playerX"));
        assertEquals(80, num("playerY"));
    }

    @Test
    public void crackingIceKillsUntilTheLastLifeShowsGameOver() throws Exception {
        startGame();
        stand(11);
        // Standing at column 11 makes the ice at column 14 crack into tile 15.
        await("the ice at 14 cracks to the deadly tile 15", () -> tile(14) == 15);
        // Five deaths leave lives at 4, 3, 2, 1 and 0; the copy is final so the lambda can capture
        // it.
        for (int lives = 4; lives >= 0; lives--) {
            final int left = lives;
            stand(14);
            await("the death on tile 15", () -> num("playerState") == 5);
            await("a life lost", () -> num("lives") == left);
        }
        // After the last death the player is placed at 8 * 16 + 6 = 134, and gameOver is set
        // instead of play going on.
        assertEquals(8 * 16 + 6, num("playerX"));
        assertEquals(1, num("gameOver"));
        hold(Canvas.FIRE, () -> state() == MENU);
    }

    @Test
    public void theRightEndFinishesTheLevelAndTheNextGivesALife() throws Exception {
        startGame();
        // Jumping straight to maxX makes the level end (state 6) as soon as the player moves
        // right, without walking the level.
        num("playerX", num("maxX"));
        hold(Canvas.RIGHT, () -> num("playerState") == 6);
        assertEquals(num("maxX"), num("playerX"));
        await("level 2", () -> state() == PLAY && num("stage") == 1);
        // Starting level 2 adds a life, taking the 5 to 6.
        assertEquals(6, num("lives"));
        assertEquals(24, num("playerX"));
    }

    @Test
    public void finishingLevelFiveShowsTheEndingThenTheMenu() throws Exception {
        startGame();
        for (int stage = 0; stage < 5; stage++) finishLevel();
        await("the ending", () -> state() == ENDING);
        hold(Canvas.FIRE, () -> state() == MENU);
    }

    @Test
    public void theExitCommandLeavesPlayForAWorkingMenu() throws Exception {
        startGame();
        stand(11);
        await("an object starts", () -> actor(1, 4) == 1);
        // During play the canvas carries exactly one command, and it leaves play.
        Vector<?> commands = display.getCurrentUI().getCommandsUI();
        assertEquals(1, commands.size());
        display.commandAction(((CommandUI) commands.get(0)).getCommand(), game);
        await("the menu", () -> state() == MENU);
        // The menu has no commands, and a new game resets lives, position and the actor started
        // before leaving.
        assertTrue(display.getCurrentUI().getCommandsUI().isEmpty());
        hold(Canvas.DOWN, () -> num("menuIndex") == 1);
        hold(Canvas.UP, () -> num("menuIndex") == 0);
        hold(Canvas.FIRE, () -> state() == PLAY);
        assertEquals(5, num("lives"));
        assertEquals(24, num("playerX"));
        assertEquals(0, actor(1, 4));
    }

    // ---- the rules

    @Test
    public void aGapCostsALifeUntilFormingIceFillsIt() throws Exception {
        startGame();
        finishLevel();
        assertEquals(0, tile(37));
        stand(37);
        await("the fall", () -> num("playerY") > 80);
        await("the respawn", () -> num("lives") == 5);
        // A fall into the gap at 37 respawns at 32 * 16 + 6 = 518 with one life fewer, back to 5
        // after level 2 gave a sixth.
        assertEquals(32 * 16 + 6, num("playerX"));
        stand(34);
        // Visiting column 34 forms ice (tile 13) at 37, after which standing there no longer
        // falls.
        await("the ice at 37 forms", () -> tile(37) == 13);
        stand(37);
        ticks(10);
        assertEquals(80, num("playerY"));
        assertEquals(5, num("lives"));
    }

    @Test
    public void trapsOfTheLaterLevels() throws Exception {
        startGame();
        finishLevel();
        finishLevel();
        // level 3: the falling block fills its gap; the shooter hits
        assertEquals(0, tile(53));
        stand(51);
        await("the block lands at 53", () -> tile(53) == 13);
        stand(53);
        ticks(10);
        assertEquals(80, num("playerY"));
        int lives = num("lives");
        stand(18);
        await("the shooter hits", () -> num("playerState") == 5);
        await("the respawn", () -> num("lives") == lives - 1);
        finishLevel();
        finishLevel();
        // level 5: the rockets hit; the darts miss a sitting player and hit a standing one
        int left = num("lives");
        stand(36);
        await("the rockets hit", () -> num("playerState") == 5);
        await("the respawn", () -> num("lives") == left - 1);
        // The key is held through the dart pass at column 50, so the player stays seated;
        // releasing it makes the second darts at 52 hit.
        display.keyPressed(game.getKeyCode(Canvas.DOWN));
        await("sitting", () -> num("playerState") == 2);
        stand(50);
        await("the first darts fly by", () -> actor(16, 6) == 7);
        assertEquals(left - 1, num("lives"));
        display.keyReleased(game.getKeyCode(Canvas.DOWN));
        stand(52);
        await("the second darts hit", () -> num("lives") == left - 2);
    }

    @Test
    public void thePlayerCannotWalkPastTheLeftEnd() throws Exception {
        startGame();
        await("the first rock lands", () -> actor(0, 6) == 11);
        display.keyPressed(game.getKeyCode(Canvas.LEFT));
        // Ticking 30 more frames while still pressing LEFT must keep x at 0 or more and cost no
        // life, even with the rock landed.
        await("the left end", () -> num("playerX") <= 2);
        ticks(30);
        assertTrue(num("playerX") >= 0);
        assertEquals(5, num("lives"));
    }

    // ---- playing

    private void toMenu() throws Exception {
        await("the menu", () -> state() == MENU && ((Object[]) get("sprites"))[35] != null);
    }

    private void choose(int item) throws Exception {
        toMenu();
        for (int i = 0; i < item; i++) {
            final int next = i + 1;
            hold(Canvas.DOWN, () -> num("menuIndex") == next);
        }
        hold(Canvas.FIRE, () -> state() != MENU);
    }

    private void startGame() throws Exception {
        choose(0);
        await("level 1", () -> state() == PLAY);
    }

    /** Puts the player on the ground of a map column, as respawn places him. */
    private void stand(int column) throws Exception {
        // A column starts at column * 16; the game may still move the player, so the wait checks
        // that (x - 2) >> 4 names the column. For column 18, x = 298 and 296 >> 4 = 18.
        num("playerX", column * 16 + 10);
        await("the player in column " + column, () -> (num("playerX") - 2) >> 4 == column);
    }

    private void finishLevel() throws Exception {
        final int stage = num("stage");
        num("playerX", num("maxX"));
        hold(Canvas.RIGHT, () -> num("playerState") == 6);
        // Finishing the fifth level leads to the ending instead of play, so either state counts.
        await("the next level", () -> num("stage") == stage + 1 && (state() == PLAY || state() == ENDING));
    }

    private void press(int key, Condition until) throws Exception {
        // The key stays down until the condition holds, so actions that need a held key can finish
        // before the release.
        display.keyPressed(key);
        await("key " + key, until);
        display.keyReleased(key);
    }

    private void hold(int action, Condition until) throws Exception {
        // Game actions are mapped to this canvas's key codes first.
        press(game.getKeyCode(action), until);
    }

    private void ticks(int count) throws Exception {
        // Counts game frames, not time, so the wait does not depend on how fast the emulator runs.
        final int end = num("frame") + count;
        await(count + " ticks", () -> num("frame") >= end);
    }

    private static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    // ---- reading the game

    private Object get(String name) throws Exception {
        // getField finds only public fields, which is how GameCanvas exposes its state here.
        return game.getClass().getField(name).get(game);
    }

    private int num(String name) throws Exception {
        return game.getClass().getField(name).getInt(game);
    }

    private void num(String name, int value) throws Exception {
        game.getClass().getField(name).setInt(game, value);
    }

    private boolean bool(String name) throws Exception {
        return game.getClass().getField(name).getBoolean(game);
    }

    private int state() throws Exception {
        // state is read as a non-public static field, so it needs getDeclaredField, setAccessible
        // and a null receiver.
        Field state = game.getClass().getDeclaredField("state");
        state.setAccessible(true);
        return state.getInt(null);
    }

    private int actor(int record, int index) throws Exception {
        // Actors are 8-byte records; record 3, index 4 is byte 28, and the value comes back
        // signed.
        return ((byte[]) get("actors"))[record * 8 + index];
    }

    private int tile(int column) throws Exception {
        // Tiles are stored row by row, levelWidth to a row, and only row 5 is read; column 14 is
        // at index 14 + 5 * levelWidth.
        return ((byte[]) get("levelTiles"))[column + num("levelWidth") * 5];
    }

    private static int[] pixels(Image image, int x, int y) {
        // A 5 × 8 block, one glyph cell, read with a row stride of 5.
        int[] rgb = new int[5 * 8];
        image.getRGB(rgb, 0, 5, x, y, 5, 8);
        return rgb;
    }
}
