/*
 * Plays one game session across three tests that share its state: the first starts the MIDlet and
 * declines sound, the second enters level 1, and the third walks the exit screens until the MIDlet
 * ends. Only the first test calls start(), so the later tests depend on the name-ascending order
 * fixed below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A game started without sound; the last test ends the MIDlet from the exit screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundOffTest extends Host
{
    @Test
    public void a_soundPromptRightSoftKeyStartsWithoutSound()
    {
        start();
        press(LEFT);
        // After the left press the game is still unloaded, so the sound prompt is still waiting.
        assertFalse(game.loaded);
        // Loading happens on this key, which also leaves sound disabled and the MIDI player muted.
        press(RIGHT_SOFT);
        assertTrue(game.loaded);
        assertFalse(game.soundEnabled);
        assertTrue(MidiPlayer.muted);
        waitFor("the logo screen", () -> current() == game.gameCanvas && game.stageState == -2);
    }

    @Test
    public void b_withSoundOffALevelStartPlaysNothing() throws Exception
    {
        press(53);
        press(FIRE);
        waitFor("level 1", () -> game.gameState == 3);
        // Because sound is off, reaching level 1 must not have created a player.
        assertNull(player());
    }

    @Test
    public void c_exitScreensBackThenBackEndsTheMIDlet()
    {
        press(LEFT_SOFT);
        // The first left soft press must only close the intro and leave playerSide at 0.
        assertEquals("the intro is closed", 0, game.playerSide);
        press(LEFT_SOFT);
        press(DOWN, 4);
        press(FIRE);
        press(FIRE);
        assertEquals("quit to the title", 1, game.gameState);
        press(DOWN, 9);
        assertEquals("six entries with a game to continue", 6, game.menuCursor);
        press(FIRE);
        assertEquals(200, game.stageState);
        press(RIGHT_SOFT);
        assertEquals(201, game.stageState);
        pressToEnd(RIGHT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
