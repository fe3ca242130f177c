/*
 * Plays one game with sound through the headless host, in name order, where each test relies on
 * the state the previous one leaves behind. The tests cover level one from new game with its intro
 * and story, movement, items, hazards, death and retry, combat, enemies, the pause menu, continue,
 * music, the level-six boss and saving on destroy. Tests that need a fresh level call
 * Host.playLevel, while j and k carry on from where i and j stop. The last test has the host
 * destroy the MIDlet, so no test may come after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** A game with sound, from new game on; the last test lets the host destroy the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Host
{
    /** Presses a key in play and waits three ticks, whether or not the player moves. */
    private static void tryStep(int key)
    {
        // Unlike Host.step, this waits a fixed three ticks rather than for a move, so it also
        // works where a wall or a shut door is expected to keep the player in place.
        keyPressed(key);
        ticks(3);
        keyReleased(key);
    }

    private static void dieAndWaitForGameOver()
    {
        // Health below zero is enough to start dying; the first wait follows the death sequence
        // (playerPose 4, phase 21 or more), and the second waits for the game-over screen, where
        // stateFlag is 1.
        game.playerHealth = -1;
        waitFor("the death sequence", () -> game.playerPose == 4 && game.phase >= 21);
        waitFor("the game-over screen", () -> game.gameState == 2 && game.stateFlag == 1);
    }

    @Test
    public void a_newGameLoadsLevelOneAndPlaysTrackTwo() throws Exception
    {
        startToTitle(LEFT_SOFT);
        // With no game to continue, FIRE on the title's first entry starts a new game.
        press(FIRE);
        waitFor("play", () -> game.gameState == 3);
        assertEquals(1, game.currentLevel);
        // Positions are in units with 60 to a cell, so dividing by 60 gives the start cell (3, 2).
        assertEquals(3, game.viewCenterX / 60);
        assertEquals(2, game.viewCenterY / 60);
        // 400 is an MMAPI Player's STARTED state, so the track is playing.
        assertEquals(400, player().getState());
    }

    @Test
    public void b_introRunsAndClosesAndTheSwordOpensStoryTen()
    {
        // Carries on from test a, with level one's intro story still open.
        assertEquals("the intro is open", 1, game.playerSide);
        // levelTarget holds the story entry being shown, which is 0 when the intro opens, so a
        // value of 1 or more shows that the intro advances by itself.
        waitFor("the intro's second entry", () -> game.levelTarget >= 1);
        press(LEFT_SOFT);
        assertEquals(0, game.playerSide);
        // Closing the intro clears the block at (3, 4) and takes out enemy 0; in these tests an
        // enemyDamage of 0 marks an enemy as gone.
        assertEquals("the block before the first enemy is gone", 0, game.tileGrid[3][4]);
        assertEquals("the first enemy is gone", 0, game.enemyDamage[0]);
        // Standing on cell (4, 4) picks up the sword, which opens story 10 and clears both that
        // tile and the trigger tile east of it.
        place(4, 4, 0);
        waitFor("story 10", () -> game.playerSide == 1 && game.levelTarget == 10);
        waitFor("the sword and the trigger cleared", () -> game.tileGrid[4][4] == 0 && game.tileGrid[5][4] == 0);
        // doorState counts the ticks of a story entry at ten a line; a key that is not a soft key
        // jumps it straight to the entry's end.
        press(53);
        assertEquals("another key skips to the entry's end", game.storyLines[10].length * 10, game.doorState);
        waitFor("play again", () -> game.playerSide == 0);
    }

    @Test
    public void bb_aStoryEntryLastsTenTicksALinePlusTwoAndFadesInAndOut() throws Exception
    {
        // Loading level 4 opens story 11 straight away. The loop samples doorState and trapState
        // every millisecond until the story closes, with a ten-second limit.
        game.currentLevel = 4;
        game.loadLevel();
        assertEquals(2, game.storyLines[11].length);
        int longest = 0;
        Set<Integer> fades = new HashSet<Integer>();
        long end = System.currentTimeMillis() + 10000;
        while (game.playerSide == 1 && System.currentTimeMillis() < end)
        {
            longest = Math.max(longest, game.doorState);
            fades.add((int) game.trapState);
            Thread.sleep(1);
        }
        assertEquals("the story ends", 0, game.playerSide);
        // Ten ticks a line plus two gives 22 for two lines; the polling can miss the final value,
        // so 21 is also accepted.
        assertTrue("2 lines last 22 ticks, not " + longest, longest == 21 || longest == 22);
        // trapState is the fade level, so only 0, 24, 48 and 72 may be seen while the entry fades
        // in and out.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 24, 48, 72)), fades);
    }

    @Test
    public void c_wallsStopThePlayerAndKeysTurnAndMoveOnlyWhileDown()
    {
        playLevel(1);
        // Heading 18 faces east (+x), as Host.face defines it.
        place(11, 3, 18);
        for (int i = 0; i < 4; i++)
        {
            tryStep(UP);
        }
        assertEquals("the wall at x 12 stops the player", 11, game.gridCols);
        place(6, 10, 18);
        // Holding RIGHT turns one 15-degree step, from 18 to 17, and LEFT turns back from 17 to
        // 18.
        hold(RIGHT, "a turn", () -> game.mapRows != 18);
        assertEquals(17, game.mapRows);
        hold(LEFT, "a turn", () -> game.mapRows != 17);
        assertEquals(18, game.mapRows);
        int x = game.viewCenterX;
        keyPressed(UP);
        waitFor("a step", () -> game.viewCenterX != x);
        ticks(3);
        keyReleased(UP);
        // One step is 16 units. The key is held for three more ticks after the step, yet no second
        // step comes, because the input is cleared each tick.
        assertEquals("before any touch a press moves one step", x + 16, game.viewCenterX);
        // After an enemy's touch (roundState 1) the input is no longer cleared each tick.
        game.roundState = 1;
        // 50 and 54 are the 2 and 6 number keys; they are checked alongside UP and LEFT as move
        // and turn keys.
        int[] keys = {UP, 50, LEFT, 54};
        for (int key : keys)
        {
            int x0 = game.viewCenterX;
            int r0 = game.mapRows;
            keyPressed(key);
            // The key is released as soon as it has acted; the three ticks that follow must change
            // neither the position nor the heading.
            waitFor("the key to act", () -> game.viewCenterX != x0 || game.mapRows != r0);
            keyReleased(key);
            int x1 = game.viewCenterX;
            int r1 = game.mapRows;
            ticks(3);
            assertEquals("released key " + key + " stops the move", x1, game.viewCenterX);
            assertEquals("released key " + key + " stops the turn", r1, game.mapRows);
            // Turns back east, so the next key starts from the same heading.
            face(18);
        }
    }

    @Test
    public void d_potionHealsBy15UpTo41AndTheKeyOpensTheDoor()
    {
        playLevel(1);
        // A potion heals 15, so 20 becomes 35; the second potion would give 50, but health is
        // capped at 41.
        game.playerHealth = 20;
        place(6, 7, 0);
        waitFor("the potion", () -> game.tileGrid[6][7] == 0);
        assertEquals(35, game.playerHealth);
        // Tile 11 is a potion, which is also what a potion crate leaves behind in test g.
        game.tileGrid[7][7] = 11;
        place(7, 7, 0);
        waitFor("a second potion", () -> game.tileGrid[7][7] == 0);
        assertEquals(41, game.playerHealth);
        // From (11, 2), the shut door at x 12 must stop the player while no key is held.
        place(11, 2, 18);
        tryStep(UP);
        tryStep(UP);
        assertEquals("the door is shut without the key", 11, game.gridCols);
        // Walking east from (7, 2) crosses the key at x 8 before it reaches the door at x 12.
        place(7, 2, 18);
        while (game.gridCols < 9)
        {
            step();
        }
        assertEquals("the key is held", 1, game.hasKey);
        assertEquals(0, game.tileGrid[8][2]);
        // The player can pass x 12 only once the door has opened, and opening it uses up the key.
        while (game.gridCols < 13)
        {
            step();
        }
        assertEquals("the door is open", 0, game.tileGrid[12][2]);
        assertEquals("the key is used up", 0, game.hasKey);
    }

    @Test
    public void e_hazardsHurtAndTheCrumblingFloorDropsThePlayerIntoAPit()
    {
        playLevel(2);
        // Tiles 7 and 12 hurt on contact. Each is placed on (5, 2), the player is put on it, and
        // health must fall at least 8 from 41; the player then steps back to (4, 2) before the
        // next tile.
        byte[] hazards = {7, 12};
        for (byte hazard : hazards)
        {
            game.playerHealth = 41;
            game.tileGrid[5][2] = hazard;
            place(5, 2, 18);
            waitFor("damage from tile " + hazard, () -> game.playerHealth <= 33);
            place(4, 2, 18);
        }
        // Spikes (tile 6) follow pauseTimer: with the player placed after tick 1 and health reset,
        // health is unchanged at tick 20 but has fallen by tick 23, so the spikes are down until
        // then and up after.
        game.tileGrid[5][2] = 6;
        waitFor("the spikes' first half", () -> game.pauseTimer == 1);
        place(5, 2, 18);
        game.playerHealth = 41;
        waitFor("the spikes' second half", () -> game.pauseTimer == 20);
        assertEquals("the spikes are down", 41, game.playerHealth);
        waitFor("the spikes up", () -> game.pauseTimer == 23);
        assertTrue("the spikes hurt", game.playerHealth < 41);
        game.playerHealth = 41;
        // Tile 5 is crumbling floor: standing on it raises the tile to 60 or more, then it becomes
        // a pit (tile 1), the player falls (fallDepth above 0), and the game ends.
        game.tileGrid[4][3] = 5;
        place(4, 3, 0);
        waitFor("the floor to crumble", () -> game.tileGrid[4][3] >= 60);
        waitFor("the pit", () -> game.tileGrid[4][3] == 1 && game.fallDepth > 0);
        waitFor("the game-over screen", () -> game.gameState == 2 && game.stateFlag == 1);
    }

    @Test
    public void f_deathLeadsToGameOverWhereRetryReloadsAndTheOtherEntryGoesToTheTitle()
    {
        playLevel(2);
        // A wall placed at (5, 5) tells a reloaded level, where that cell is 0 again, apart from a
        // resumed one.
        game.tileGrid[5][5] = 2;
        dieAndWaitForGameOver();
        // On the game-over screen, UP then FIRE picks the first entry, retry; DOWN then FIRE picks
        // the other entry, which goes back to the title.
        press(UP);
        press(FIRE);
        waitFor("the level again", () -> game.gameState == 3);
        assertEquals(2, game.currentLevel);
        assertEquals("the level is reloaded", 0, game.tileGrid[5][5]);
        assertEquals(41, game.playerHealth);
        dieAndWaitForGameOver();
        press(DOWN);
        press(FIRE);
        assertEquals(1, game.gameState);
        assertEquals(-1, game.stageState);
    }

    @Test
    public void g_fireBreaksCratesAndMakesAnEnemyRetreatAndOneLunges()
    {
        playLevel(2);
        // Tile 8 is a crate east of the player, and a swing breaks it.
        game.tileGrid[6][2] = 8;
        place(5, 2, 18);
        press(FIRE);
        waitFor("the crate to break", () -> game.tileGrid[6][2] == 0);
        // Tile 21 is a crate that leaves a potion (11) when broken; each new swing waits for the
        // previous one to end.
        game.tileGrid[6][2] = 21;
        waitFor("the swing to end", () -> game.playerPose == 0);
        press(FIRE);
        waitFor("the crate to leave a potion", () -> game.tileGrid[6][2] == 11);
        waitFor("the swing to end", () -> game.playerPose == 0);
        // The swing is started before chaser 1 is moved onto the player, so the swing meets it:
        // the chaser retreats with 2 of its 3 points and does the player no harm.
        press(FIRE);
        game.spawnX[1] = game.viewCenterX;
        game.spawnY[1] = game.viewCenterY;
        waitFor("the enemy to retreat", () -> game.enemyState[1] > 0);
        assertEquals("it loses a point", 2, game.enemyHealth[1]);
        assertEquals("the player is unhurt", 41, game.playerHealth);
        // Taking chaser 1 out keeps it from touching the player during the lunge.
        game.enemyDamage[1] = 0;
        place(3, 2, 18);
        waitFor("the swing to end", () -> game.playerPose == 0 && game.itemFlag == 0);
        // 49 is the 1 key, which starts a lunge; itemFlag stays above zero while the lunge lasts.
        press(49);
        waitFor("the lunge", () -> game.itemFlag > 0);
        waitFor("the lunge to end", () -> game.itemFlag == 0);
        // Starting mid-cell at x 210 and facing east, four lunge ticks of 30 add 120, ending at
        // 330.
        assertEquals("four lunge ticks of 30", 3 * 60 + 30 + 120, game.viewCenterX);
    }

    @Test
    public void h_aChaserHurtsAndPushesThePlayerAndAPatrollerTurnsAtAWall()
    {
        playLevel(2);
        place(5, 2, 18);
        int x = game.viewCenterX;
        // The chaser is put 10 units east of the player; its touch must cost health, push the
        // player west and set roundState to 1.
        game.spawnX[1] = x + 10;
        game.spawnY[1] = game.viewCenterY;
        waitFor("the touch", () -> game.playerHealth < 41);
        assertTrue("pushed away from the enemy", game.viewCenterX < x);
        assertEquals(1, game.roundState);
        // With the chaser gone, the patroller (enemy 0) is watched. Its enemyDamage holds its
        // velocity, 4 east or -4 west; it must turn both ways while staying between x 180 and 480.
        game.enemyDamage[1] = 0;
        waitFor("the patroller to turn east", () -> game.enemyDamage[0] == 4);
        waitFor("the patroller to turn west", () -> game.enemyDamage[0] == -4);
        assertTrue(game.spawnX[0] > 3 * 60 && game.spawnX[0] < 8 * 60);
    }

    @Test
    public void i_pauseMenuFromTheKeyTheHiddenCanvasAndTheHost()
    {
        // The pause menu is opened three ways: by the left soft key, by hiding the canvas behind
        // another Displayable, and by the host's pauseApp. The first two must open it with the
        // cursor on entry 1, resume.
        playLevel(2);
        press(LEFT_SOFT);
        assertEquals(4, game.gameState);
        assertEquals(1, game.menuCursor);
        press(FIRE);
        assertEquals("resume", 3, game.gameState);
        Display.getDisplay(game).setCurrent(new Form(""));
        waitFor("the pause menu on hiding", () -> game.gameState == 4 && game.menuCursor == 1);
        Display.getDisplay(game).setCurrent(game.gameCanvas);
        waitFor("the canvas", () -> current() == game.gameCanvas);
        press(RIGHT_SOFT);
        assertEquals("back resumes", 3, game.gameState);
        MIDletAccess host = MIDletBridge.getMIDletAccess(game);
        // The host pauses and then restarts the MIDlet; after startApp the game canvas must come
        // back, not the sound prompt that a fresh start shows.
        host.pauseApp();
        assertEquals(4, game.gameState);
        try
        {
            host.startApp();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        flushEvents();
        assertTrue("the host resumes to the canvas, not the prompt", current() == game.gameCanvas);
        // Resumes; moving the player to (6, 3) lets the restart below be recognised by the start
        // cell x 3.
        press(FIRE);
        place(6, 3, 18);
        press(LEFT_SOFT);
        // Entry 2 of the pause menu restarts the level.
        press(DOWN);
        press(FIRE);
        waitFor("restart", () -> game.gameState == 3 && game.viewCenterX / 60 == 3);
        press(LEFT_SOFT);
        press(DOWN, 2);
        // Entry 3 flips MidiPlayer.muted, and the second FIRE on it flips it back.
        boolean muted = MidiPlayer.muted;
        press(FIRE);
        assertEquals(!muted, MidiPlayer.muted);
        press(FIRE);
        // Entry 4 opens a list page (savedState 1); FIRE closes it, and so does the right soft
        // key, which keeps the pause menu open.
        press(DOWN);
        press(FIRE);
        assertEquals("the list page", 1, game.savedState);
        press(FIRE);
        assertEquals(0, game.savedState);
        press(FIRE);
        press(RIGHT_SOFT);
        assertEquals("back from the list page", 0, game.savedState);
        assertEquals(4, game.gameState);
        // Entry 5 asks whether to quit (savedState 2): the second answer returns to play, and the
        // first, reached below with DOWN four times from resume, goes to the title.
        press(DOWN);
        press(FIRE);
        assertEquals("the quit prompt", 2, game.savedState);
        press(DOWN);
        press(FIRE);
        assertEquals("no returns to play", 3, game.gameState);
        // Moving the player off the start cell again lets test j check that continue keeps this
        // position.
        place(6, 3, 18);
        press(LEFT_SOFT);
        press(DOWN, 4);
        press(FIRE);
        press(FIRE);
        assertEquals("yes quits to the title", 1, game.gameState);
    }

    @Test
    public void j_continueResumesWithoutReloading()
    {
        // Quitting in test i leaves difficulty at 1, which puts a continue entry first on the
        // title, and UP six times reaches it.
        assertEquals(1, game.difficulty);
        press(UP, 6);
        press(FIRE);
        assertEquals(3, game.gameState);
        assertEquals(2, game.currentLevel);
        assertEquals(6 * 60 + 30, game.viewCenterX);
    }

    @Test
    public void k_musicStopsOnPauseAndAtTheLevelEndAndRestartsOnResume() throws Exception
    {
        // Test i may have left the sound muted, so it is turned on to give MidiPlayer a Player to
        // check.
        MidiPlayer.muted = false;
        press(LEFT_SOFT);
        assertNull("pausing stops and releases the player", player());
        press(RIGHT_SOFT);
        assertEquals(400, player().getState());
        List<String> events = new ArrayList<String>();
        player().addPlayerListener((p, event, data) -> events.add(event));
        // Waits for the track to end once; the level-two exit is then reached from (22, 6), and
        // the end of the level must release the player.
        waitFor("the track's end", () -> events.contains("endOfMedia"));
        place(22, 6, 18);
        walkToExit();
        waitFor("the level-complete screen", () -> game.gameState == 2);
        assertNull(player());
    }

    @Test
    public void ka_beatingTheLevelSixBossEndsTheGame()
    {
        playLevel(6);
        // Standing at (18, 9) facing east meets the boss, which opens story 13.
        place(18, 9, 18);
        waitFor("story 13 as the boss is met", () -> game.levelTarget == 13 && game.playerSide == 1);
        press(LEFT_SOFT);
        // Five hits take the boss, enemy 7, from 5 points to 0. Before each hit, the boss must be
        // out of its retreat and the last swing over; the swing is then started and the boss moved
        // onto the player.
        for (int hit = 4; hit >= 0; hit--)
        {
            waitFor("the boss and the sword ready", () -> game.enemyState[7] == 0 && game.playerPose == 0 && game.itemFlag == 0);
            press(FIRE);
            game.spawnX[7] = game.viewCenterX;
            game.spawnY[7] = game.viewCenterY;
            int left = hit;
            waitFor("a hit on the boss", () -> game.enemyHealth[7] == left);
        }
        waitFor("the end screen", () -> game.gameState == 2 && game.stateFlag == 0);
        press(LEFT_SOFT);
        assertEquals("the title", 1, game.gameState);
        assertEquals("with no game to continue", 0, game.difficulty);
    }

    @Test
    public void kb_loadTrackLoadsTheTrackAskedForAndLoopsOnlyWhenAsked() throws Exception
    {
        // loadTrack(track, loop): once endOfMedia reaches playerUpdate, a track played once stays
        // at 300 (PREFETCHED), and a looping one is started again (400, STARTED). The player is
        // stopped first so that the restart shows in its state.
        MidiPlayer music = game.midiPlayer;
        music.loadTrack(2, false);
        player().stop();
        music.playerUpdate(player(), "endOfMedia", null);
        assertEquals("played once, the track stays at its end", 300, player().getState());
        music.loadTrack(2, true);
        player().stop();
        music.playerUpdate(player(), "endOfMedia", null);
        assertEquals("a looping track starts again", 400, player().getState());
        // Loading another track releases the current Player.
        music.loadTrack(1, true);
        assertNull("track 2 makes way for track 1, which has no file", player());
        music.stop();
    }

    @Test
    public void l_destroyAppSavesTheLevelInDsave() throws Exception
    {
        // destroyApp(true) must write the current level, 3, as the first int of record 1 in the
        // record store dsave, and leave a single record.
        playLevel(3);
        MIDletBridge.getMIDletAccess(game).destroyApp(true);
        RecordStore store = RecordStore.openRecordStore("dsave", false);
        byte[] data = store.getRecord(1);
        assertEquals(3, new DataInputStream(new ByteArrayInputStream(data)).readInt());
        assertFalse(store.getNumRecords() > 1);
    }
}
