/*
 * Plays the whole campaign with sound: from the title, each of levels one to six is walked to its
 * exit by Host.walkToExit. Each level-complete screen must show a win with the music player
 * released, and after level six the title comes back with no game to continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LevelsTest extends Host
{
    @Test
    public void eachLevelIsWalkedToItsExitThenTheNextUntilTheTitleAfterLevelSix() throws Exception
    {
        startToTitle(LEFT_SOFT);
        press(LEFT_SOFT);
        for (int level = 1; level <= 6; level++)
        {
            int expected = level;
            waitFor("level " + level + " in play", () -> game.gameState == 3 && game.currentLevel == expected);
            // A level that opens with a story (playerSide above zero) has it closed with the left
            // soft key before the walk, as Host.playLevel does.
            if (game.playerSide > 0)
            {
                press(LEFT_SOFT);
            }
            walkToExit();
            waitFor("the level-complete screen", () -> game.gameState == 2);
            assertEquals("level complete, not game over", 0, game.stateFlag);
            assertNull("the music stops at the level's end", player());
            press(LEFT_SOFT);
        }
        waitFor("the title with no continue entry", () -> game.gameState == 1 && game.stageState == -1 && game.difficulty == 0);
    }
}
