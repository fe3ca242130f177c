/*
 * Checks the rules of play one tick at a time without the game thread: the sound prompt is left
 * unanswered, so no GameLoop runs. Each tick is a reflective call to the private moveEnemies on a
 * GameLoop built here. Each test that needs a level loads it first, then sets positions, health
 * and enemy fields by hand before ticking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, tick by tick: the sound prompt stays unanswered, so no GameLoop
 * thread runs, and each tick of moveEnemies is taken by hand.
 */
public class RulesTest extends Host
{
    private static GameLoop loop;
    private static Method moveEnemies;

    @BeforeClass
    public static void startWithoutPlay() throws Exception
    {
        start();
        // Built once for every test; tick reaches its private moveEnemies through reflection.
        loop = new GameLoop(game);
        moveEnemies = GameLoop.class.getDeclaredMethod("moveEnemies");
        moveEnemies.setAccessible(true);
    }

    private static void load(int level)
    {
        game.currentLevel = level;
        game.loadLevel();
    }

    private static void tick() throws Exception
    {
        moveEnemies.invoke(loop);
    }

    @Test
    public void sineAndCosineTableCoversTheWholeCircle()
    {
        for (int a = -90; a <= 360; a++)
        {
            long s = game.sinAt(a);
            long c = game.cosAt(a);
            // Values are scaled by 4096, so at every whole degree from -90 to 360, sin² + cos²
            // must lie within 1% of 4096².
            assertEquals("sin\u00b2 + cos\u00b2 at " + a, 4096.0 * 4096, s * s + c * c, 4096.0 * 4096 / 100);
            // Sine must be 0 at multiples of 180 and, at other angles, positive exactly when 0 < a
            // < 180.
            assertTrue("sine's sign at " + a, (a % 180 == 0) ? s == 0 : (s > 0) == (a > 0 && a < 180));
        }
        assertEquals(4096, game.sinAt(90));
        assertEquals(-4096, game.sinAt(-90));
        assertEquals(4096, game.cosAt(360));
        assertEquals(-4096, game.cosAt(180));
        assertEquals(game.sinAt(30), game.cosAt(60));
    }

    @Test
    public void loadLevelWallsTheMapInAndPutsTheExitEast()
    {
        load(1);
        // On every row, columns 0 and 1 are wall (2) and columns 23 and 24 are exit (40); rows 1
        // and 14 are wall across columns 2 to 22.
        for (int y = 0; y < 16; y++)
        {
            assertEquals(2, game.tileGrid[0][y]);
            assertEquals(2, game.tileGrid[1][y]);
            assertEquals(40, game.tileGrid[23][y]);
            assertEquals(40, game.tileGrid[24][y]);
        }
        for (int x = 2; x < 23; x++)
        {
            assertEquals(2, game.tileGrid[x][1]);
            assertEquals(2, game.tileGrid[x][14]);
        }
        // The start point (204, 138) lies in cell (3, 2), at 60 units a cell.
        assertEquals(204, game.viewCenterX);
        assertEquals(138, game.viewCenterY);
        assertEquals(3, game.gameState);
        assertEquals("full health", 41, game.playerHealth);
        assertEquals("the intro opens", 1, game.playerSide);
        assertEquals(0, game.levelTarget);
    }

    @Test
    public void loadLevelReadsEnemyKindsAndSpeedsByLevel()
    {
        load(1);
        // Enemy 0 spawns at (200, 330), which is in cell (3, 5) on floor, with a block (4) in the
        // cell north of it at (3, 4).
        assertEquals("enemy 0 is the chaser behind the block", 1, game.enemyKinds[0]);
        assertEquals(3 * 60 + 20, game.spawnX[0]);
        assertEquals(5 * 60 + 30, game.spawnY[0]);
        assertEquals(0, game.tileGrid[3][5]);
        assertEquals(4, game.tileGrid[3][4]);
        assertEquals(1, game.enemyHealth[0]);
        load(2);
        assertEquals(2, game.enemyKinds[0]);
        // For a patroller, enemyDamage holds its velocity; -4 means it is heading west.
        assertEquals("a patroller's velocity", -4, game.enemyDamage[0]);
        assertEquals(3, game.enemyKinds[1]);
        assertEquals(3, game.enemyHealth[1]);
        load(3);
        for (int i = 0; i < game.spawnCount; i++)
        {
            // On level 3, kind 6 has 3 points and every other kind has 2, and each enemy starts on
            // a floor cell (0).
            assertEquals("kind " + game.enemyKinds[i], game.enemyKinds[i] == 6 ? 3 : 2, game.enemyHealth[i]);
            assertEquals("an enemy's cell is floor", 0, game.tileGrid[game.spawnX[i] / 60][game.spawnY[i] / 60]);
        }
        load(4);
        assertEquals("level 4 opens with story 11", 11, game.levelTarget);
        load(6);
        assertEquals(9, game.spawnCount);
        assertEquals("the boss is enemy 7", 10, game.enemyKinds[7]);
        assertEquals(5, game.enemyHealth[7]);
        // Slot 8 holds the boss's spawn: kind 11, inactive (enemyDamage 0), 10 units east of the
        // boss.
        assertEquals("its spawn takes slot 8", 11, game.enemyKinds[8]);
        assertEquals(0, game.enemyDamage[8]);
        assertEquals(game.spawnX[7] + 10, game.spawnX[8]);
    }

    @Test
    public void aChaserChasesOnlyWithin200UnitsOfThePlayer() throws Exception
    {
        load(1);
        // enemyDamage 1 makes the chaser active, as it does for the boss's spawn below.
        game.enemyDamage[0] = 1;
        game.viewCenterX = game.spawnX[0] + 300;
        game.viewCenterY = game.spawnY[0];
        tick();
        // A chaser moves only when the player is within 200 units. At 300 units on either axis it
        // stays at (200, 330); at 100 units it steps 4 toward the player, from 330 to 334.
        assertEquals("300 units west, it stays put", 200, game.spawnX[0]);
        game.viewCenterX = game.spawnX[0];
        game.viewCenterY = game.spawnY[0] + 300;
        tick();
        assertEquals("300 units north, it stays put", 330, game.spawnY[0]);
        game.viewCenterY = game.spawnY[0] + 100;
        tick();
        assertEquals("100 units north, it comes on", 334, game.spawnY[0]);
    }

    @Test
    public void enemiesInOneCellArePackedIntoTileMetaGrid() throws Exception
    {
        load(2);
        for (int i = 1; i <= 2; i++)
        {
            game.spawnX[i] = 5 * 60 + 30;
            game.spawnY[i] = 3 * 60 + 30;
        }
        tick();
        // Enemies 1 and 2 share cell (5, 3), which gives (2 << 4) + 3 = 35: the count, 2, in the
        // high four bits and 3 in the low four.
        assertEquals((2 << 4) + 3, game.tileMetaGrid[5][3]);
    }

    @Test
    public void touchesHurtThePlayerUnlessTheSwingHurtsTheChaser() throws Exception
    {
        load(2);
        game.spawnX[1] = game.viewCenterX + 10;
        game.spawnY[1] = game.viewCenterY;
        game.viewX = 1;
        tick();
        // A chaser's touch costs 1 health, pushes the player back to x 202 and reverses viewX from
        // 1 to -1.
        assertEquals("a chaser costs 1", 40, game.playerHealth);
        assertEquals("pushed away", 202, game.viewCenterX);
        assertEquals(1, game.roundState);
        assertEquals("the move is reversed", -1, game.viewX);
        // The chaser is removed so that the patroller, moving east at 4, is the one that touches
        // the player next, costing 6: 40 becomes 34.
        game.enemyDamage[1] = 0;
        game.spawnX[0] = game.viewCenterX;
        game.spawnY[0] = game.viewCenterY;
        game.enemyDamage[0] = 4;
        tick();
        assertEquals("a patroller costs 6", 34, game.playerHealth);
        game.playerHealth = 41;
        // The patroller is moved out of reach; with playerPose 1 (mid-swing), the chaser touching
        // the player loses its last point and retreats (enemyState 3) instead of doing harm.
        game.spawnX[0] = 200;
        game.spawnY[0] = 390;
        game.playerPose = 1;
        game.enemyHealth[2] = 1;
        game.spawnX[2] = game.viewCenterX;
        game.spawnY[2] = game.viewCenterY;
        tick();
        assertEquals("the swing spares the player", 41, game.playerHealth);
        assertEquals(0, game.enemyHealth[2]);
        assertEquals("the chaser retreats", 3, game.enemyState[2]);
        // Moved 40 units east, the chaser with no points left is gone within three ticks of its
        // retreat.
        game.spawnX[2] += 40;
        for (int i = 0; i < 3; i++)
        {
            tick();
        }
        assertEquals("out of points, it is gone once it has retreated", 0, game.enemyDamage[2]);
    }

    @Test
    public void theBossSpawnsEveryThirtyTicksAndOpensStories13And15() throws Exception
    {
        load(6);
        game.viewCenterX = 18 * 60 + 30;
        game.viewCenterY = 9 * 60 + 30;
        // With saveSlot at 1 the spawn stays inactive on the tick the boss is met, and with it at
        // 0 the spawn becomes active.
        game.saveSlot = 1;
        tick();
        assertEquals(0, game.enemyDamage[8]);
        assertEquals("the boss is met", 13, game.levelTarget);
        game.saveSlot = 0;
        tick();
        assertEquals("the spawn is active", 1, game.enemyDamage[8]);
        game.saveSlot = 1;
        // A spawn 16 units east of the player bursts: it becomes inactive and costs the player 5
        // health.
        game.spawnX[8] = game.viewCenterX + 16;
        game.spawnY[8] = game.viewCenterY;
        int health = game.playerHealth;
        tick();
        assertEquals("the spawn bursts on the player", 0, game.enemyDamage[8]);
        assertEquals(health - 5, game.playerHealth);
        // With the boss at 0 points, the next tick opens story 15.
        game.enemyHealth[7] = 0;
        tick();
        assertEquals("the boss is beaten", 15, game.levelTarget);
    }
}
