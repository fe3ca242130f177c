/*
 * Drives the screens before play through MicroEmulator's headless host, in the order a player
 * meets them: the sound prompt, the logo screen, the title cursor, the help pages, settings and
 * the two exit screens. The tests run in name order and each starts where the previous one
 * stopped, so none can run alone. The first test starts the MIDlet and the last one ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The screens before play, in the order a player meets them; the last one ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Host
{
    /** Moves the title cursor to an entry and confirms it. */
    private static void choose(int entry)
    {
        // Six presses up reach entry 1 from any of the five entries, because the cursor stops
        // there; then entry - 1 presses down land on the entry, so entry 4 takes three.
        press(UP, 6);
        press(DOWN, entry - 1);
        press(FIRE);
    }

    @Test
    public void a_soundPromptLeftSoftKeyStartsWithSound()
    {
        start();
        // 53 is the 5 key, which is neither soft key, so SplashScreen.keyPressed returns before it
        // sets loaded.
        press(53);
        assertFalse(game.loaded);
        assertTrue("another key leaves the prompt", current() instanceof SplashScreen);
        press(LEFT_SOFT);
        assertTrue(game.loaded && game.soundEnabled);
        assertFalse(MidiPlayer.muted);
        waitFor("the logo screen", () -> current() == game.gameCanvas && game.stageState == -2);
    }

    @Test
    public void b_logoKeyLoadsTheImagesAndOpensTheTitle()
    {
        press(53);
        assertEquals(-1, game.stageState);
        // These are the image slots the logo key must fill; slots not listed here are not checked.
        int[] loaded = {0, 1, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 8, 5, 6, 7, 31, 34, 4};
        for (int i : loaded)
        {
            assertNotNull("images[" + i + "]", game.images[i]);
        }
    }

    @Test
    public void c_titleCursorStaysWithinItsEntries()
    {
        press(UP, 3);
        assertEquals(1, game.menuCursor);
        press(DOWN, 9);
        // From entry 1, nine presses down would pass entry 5, so the cursor has to stop at the
        // last entry.
        assertEquals("five entries without a game to continue", 5, game.menuCursor);
    }

    @Test
    public void d_helpPagesStopAtTheFirstAndLastPage()
    {
        choose(3);
        assertEquals(1, game.stageState);
        press(DOWN, 6);
        // Help pages are numbered from 1 in stageState, so six presses down go past the last page,
        // whose number equals the length of dialogTexts.
        assertEquals(game.dialogTexts.length, game.stageState);
        press(UP, 6);
        assertEquals(1, game.stageState);
        press(RIGHT_SOFT);
        assertEquals(-1, game.stageState);
    }

    @Test
    public void e_settingsSoundEntryFlipsMuted()
    {
        choose(4);
        assertEquals(0, game.stageState);
        press(FIRE);
        assertTrue(MidiPlayer.muted);
        press(FIRE);
        assertFalse(MidiPlayer.muted);
        // The cursor is on entry 1, and three presses down end on entry 2, so the settings cursor
        // stops there; FIRE on it goes back to the title.
        press(DOWN, 3);
        assertEquals(2, game.menuCursor);
        press(FIRE);
        assertEquals(-1, game.stageState);
        choose(4);
        press(RIGHT_SOFT);
        assertEquals(-1, game.stageState);
    }

    @Test
    public void f_exitScreensConfirmReturnsAndTheSecondOpensShopUrl()
    {
        List<String> messages = new ArrayList<String>();
        // Keeps the text of every message the host reports through Message, so that the request
        // for shopUrl can be found among them.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        choose(5);
        assertEquals(200, game.stageState);
        assertNotNull(game.textImage);
        press(FIRE);
        assertEquals(-1, game.stageState);
        assertNull("the exit images are released", game.textImage);
        choose(5);
        press(RIGHT_SOFT);
        assertEquals(201, game.stageState);
        // This press does not use flushEvents, because once the MIDlet ends the host takes no more
        // display events for it and the flush would time out.
        pressToEnd(FIRE);
        waitFor("the host to be asked for shopUrl", () -> messages.toString().contains(game.shopUrl));
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
