import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless host, once per JVM (each test class
 * has its own), and presses keys through the host, which hands them to the current Displayable.
 */
abstract class Host
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    private static final int[][] STEPS = {{1, 0, 18}, {-1, 0, 6}, {0, 1, 0}, {0, -1, 12}};

    static DungeonStorm game;

    interface Condition
    {
        boolean holds();
    }

    /** Starts the host with the MIDlet and waits for the sound prompt. */
    static void start()
    {
        Headless.main(new String[] {"--appclassloader", "system", "DungeonStorm"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof DungeonStorm);
        game = (DungeonStorm) MIDletBridge.getCurrentMIDlet();
        waitFor("the sound prompt", () -> current() instanceof SplashScreen);
    }

    /** Starts the host, answers the sound prompt and passes the logo screen to the title menu. */
    static void startToTitle(int soundKey)
    {
        start();
        press(soundKey);
        waitFor("the logo screen", () -> current() == game.gameCanvas && game.stageState == -2);
        press(53);
    }

    static Displayable current()
    {
        return Display.getDisplay(game).getCurrent();
    }

    /** Waits until the host has handled the display events queued so far. */
    static void flushEvents()
    {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(game).callSerially(done::countDown);
        try
        {
            assertTrue("the host's event queue", done.await(10, TimeUnit.SECONDS));
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Hands a key press to the host, which passes it to the current Displayable. */
    static void keyPressed(int key)
    {
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(key);
        flushEvents();
    }

    static void keyReleased(int key)
    {
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyReleased(key);
        flushEvents();
    }

    static void press(int key)
    {
        keyPressed(key);
        keyReleased(key);
    }

    /** Presses a key that ends the MIDlet, after which the host takes no more events for it. */
    static void pressToEnd(int key)
    {
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(key);
    }

    static void press(int key, int times)
    {
        for (int i = 0; i < times; i++)
        {
            press(key);
        }
    }

    /**
     * Holds a key down until the condition holds, then releases it. A press that lands while a
     * tick is clearing the input is lost, as on the phone, so after three ticks it is pressed again.
     */
    static void hold(int key, String what, Condition c)
    {
        for (int tries = 0; !c.holds(); tries++)
        {
            assertTrue("no " + what + " after " + tries + " presses", tries < 50);
            keyPressed(key);
            int start = game.pauseTimer;
            waitFor(what, () -> c.holds() || (game.pauseTimer - start + 40) % 40 >= 3);
            keyReleased(key);
        }
    }

    static void waitFor(String what, Condition c)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for n play ticks, counted on pauseTimer, which every play tick advances. */
    static void ticks(int n)
    {
        for (int i = 0; i < n; i++)
        {
            int before = game.pauseTimer;
            waitFor("a play tick", () -> game.pauseTimer != before);
        }
    }

    /** Loads a level as the menus do and waits until it is in play with no story open. */
    static void playLevel(int level)
    {
        game.currentLevel = level;
        game.loadLevel();
        if (game.playerSide > 0)
        {
            press(LEFT_SOFT);
        }
        ticks(2);
    }

    /** Puts the player in the middle of a cell, facing a heading. */
    static void place(int x, int y, int heading)
    {
        game.mapRows = heading;
        game.viewCenterX = x * 60 + 30;
        game.viewCenterY = y * 60 + 30;
        game.updateGridMetrics();
        ticks(1);
    }

    /** MidiPlayer's Player, or null when it holds none. */
    static Player player() throws Exception
    {
        Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(game.midiPlayer);
    }

    /** Holds UP until the player has moved. */
    static void step()
    {
        int x = game.viewCenterX;
        int y = game.viewCenterY;
        hold(UP, "a step", () -> game.viewCenterX != x || game.viewCenterY != y || game.phase > 0);
    }

    /** Turns the player to a heading in 15-degree steps: 0 south (+y), 6 west, 12 north, 18 east. */
    static void face(int heading)
    {
        while (game.mapRows % 24 != heading)
        {
            int before = game.mapRows;
            hold((heading - before + 24) % 24 <= 12 ? LEFT : RIGHT, "a turn", () -> game.mapRows != before);
        }
    }

    /**
     * Walks from the player's cell to the level's way out (tile 40, or the crystal 52), a step at
     * a time along the shortest path that steps on no wall, block, pit, crumbling floor, spikes or
     * hazard.
     */
    static void walkToExit()
    {
        while (game.phase == 0)
        {
            face(STEPS[firstStep()][2]);
            step();
        }
    }

    private static int firstStep()
    {
        int[][] from = new int[27][16];
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        from[game.gridCols][game.gridRows] = -1;
        queue.add(new int[] {game.gridCols, game.gridRows});
        while (!queue.isEmpty())
        {
            int[] c = queue.poll();
            for (int d = 0; d < 4; d++)
            {
                int x = c[0] + STEPS[d][0];
                int y = c[1] + STEPS[d][1];
                byte t = game.tileGrid[x][y];
                if (from[x][y] != 0 || t == 1 || t == 2 || t == 4 || t == 5 || t == 6 || t == 7 || t == 12)
                {
                    continue;
                }
                from[x][y] = d + 1;
                if (t == 40 || t == 52)
                {
                    // Back to the step that leaves the start cell.
                    while (from[x - STEPS[d][0]][y - STEPS[d][1]] > 0)
                    {
                        x -= STEPS[d][0];
                        y -= STEPS[d][1];
                        d = from[x][y] - 1;
                    }
                    return d;
                }
                queue.add(new int[] {x, y});
            }
        }
        fail("no way out of level " + game.currentLevel);
        return 0;
    }
}
