/*
 * Draws every screen of the game and turns key events into changes on the shared DungeonStorm
 * object, which holds all game state. keyPressed routes each key by gameState to confirm, moveUp,
 * moveDown, turnLeft or turnRight, and these only set fields on game. The screens are: 1 for
 * splash, main menu, options, text pages and exit screens; 2 for continuing, retrying or leaving
 * after a level; 3 for play; 4 for the menu opened from play. paint reads the same fields back,
 * and drawDungeon draws the play view in three passes over a list of nearby cells, then a HUD and
 * any open dialog. keyReleased clears held movement and hideNotify moves play into state 4.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps no game state besides the game reference and uiImage. A key handler's change shows when
 * paint next runs. Within a screen, stageState, savedState or stateFlag picks the page, and
 * menuCursor picks the row.
 */
final class DungeonCanvas extends Canvas
{
    /**
     * Shared state object. Every handler and painter here reads and writes its public fields
     * directly.
     */
    private DungeonStorm game;
    /**
     * Two 7x7 page-indicator glyphs, one above the other. paint shows one or both through a clip.
     * This stays null if the resource fails to load.
     */
    private Image uiImage;

    /**
     * Needs the game object before any key or paint event arrives, because every method
     * dereferences it without a null check.
     */
    DungeonCanvas(DungeonStorm m)
    {
        game = m;
        try
        {
            // A failed load is swallowed, so construction still succeeds and uiImage keeps its
            // earlier value.
            this.uiImage = Image.createImage("/uad.png");
        }
        catch (Exception ignored)
        {
        }
        // Full-screen mode gives the canvas the whole display, which the layouts need since they
        // are measured from screenWidth and screenHeight.
        setFullScreenMode(true);
    }

    /**
     * Opens a page of screen 1. It restarts the blink counter (menuSelection), the vertical slide
     * offset (timerB) and fadeLevel, and puts the cursor on row 1. Row 0 of every menu is a
     * header, so 1 is the first selectable row.
     */
    private void setMenuPage(int state)
    {
        game.stageState = state;
        game.menuSelection = 0;
        game.timerB = 0;
        game.fadeLevel = 15;
        game.menuCursor = 1;
    }

    /**
     * The order of these checks matters. Splash skip comes first, then the open dialog, then
     * leftSoftKey and rightSoftKey, then digits, and game actions last. The two soft codes therefore
     * never reach movement.
     */
    public final void keyPressed(int action)
    {
        // Splash stages lie below -1. Any key advances one stage and reloads images, so -4 becomes
        // -3, and -2 becomes -1, the main menu.
        if (game.gameState == 1 && game.stageState < -1)
        {
            game.stageState = game.stageState + 1;
            game.saveSlot = 0;
            game.loadImages();
            return;
        }
        // A positive playerSide means a dialog is open over play. Every key is consumed here and
        // returns, so nothing else moves the player while it shows.
        if (game.gameState == 3 && game.playerSide > 0)
        {
            // leftSoftKey closes dialogs below 15, and below 8 it also clears tileGrid[3][4] and
            // enemyDamage[0]. Dialogs at 15 and above stay open.
            if (action == game.leftSoftKey)
            {
                if (game.levelTarget < 8)
                {
                    game.tileGrid[3][4] = 0;
                    game.enemyDamage[0] = 0;
                }
                if (game.levelTarget < 15)
                {
                    game.playerSide = 0;
                }
                return;
            }
            // For the text dialogs (every levelTarget except 0, 4, 6, 8 and 15), any other key
            // sets doorState to ten per story line. For example, 4 lines gives 40. The same five
            // values are left out when drawDungeon draws the text box.
            if ((game.levelTarget != 0) && (game.levelTarget != 4) && (game.levelTarget != 6) && (game.levelTarget != 8) && (game.levelTarget != 15))
            {
                game.doorState = (byte)(game.storyLines[game.levelTarget].length * 10);
            }
            return;
        }
        // The left soft key acts as select on the menu screens. In play it opens the in-play menu
        // instead.
        if (action == game.leftSoftKey)
        {
            switch (game.gameState)
            {
            case 1:
            case 2:
            case 4:
                confirm();
                return;
            case 3:
                // Opening the menu from play resets the blink and slide counters and starts at row
                // 1 of the main list (savedState 0). The music stops until a resume reloads it.
                game.gameState = 4;
                game.menuSelection = 0;
                game.timerB = 0;
                game.fadeLevel = 15;
                game.menuCursor = 1;
                game.savedState = 0;
                game.midiPlayer.stop();
            }
            return;
        }
        // rightSoftKey acts as back.
        if (action == game.rightSoftKey)
        {
            switch (game.gameState)
            {
            case 1:
                // Exit screens chain: 200 moves on to 201, and back on 201 ends the MIDlet without
                // the shop request that select would make there.
                if (game.stageState == 200)
                {
                    game.stageState = 201;
                    return;
                }
                if (game.stageState == 201)
                {
                    game.notifyDestroyed();
                    return;
                }
                // Back from the options page and from any text page both return to the main menu.
                if (game.stageState == 0)
                {
                    setMenuPage(-1);
                    return;
                }
                if (game.stageState > 0)
                {
                    setMenuPage(-1);
                    return;
                }
                // Back on the main menu itself (stageState -1) does nothing.
                break;
            case 4:
                // In the in-play menu, back resumes play from the main list or from the
                // confirmation list (savedState 2). From the list at savedState 1 it only returns
                // to the main list.
                if ((game.savedState == 0) || (game.savedState == 2))
                {
                    game.gameState = 3;
                    // The music stopped when the menu opened, so each path back into play reloads
                    // track 2.
                    game.midiPlayer.loadTrack(2, true);
                }
                else
                {
                    // savedState 1 returns to the main list. Because menuCursor is not reset, the
                    // cursor stays where it was.
                    game.savedState = 0;
                    game.menuSelection = 0;
                    game.timerB = 0;
                    game.fadeLevel = 15;
                }
                break;
            }
            return;
        }
        // Raw key codes 49 to 56 are the characters '1' to '8', so keypad digits work before any
        // device game-action mapping. '5' selects, and '2', '8', '4' and '6' move up, down, left
        // and right.
        switch (action)
        {
        case 49:
        case 51:
            // '1' or '3' sets itemFlag 11 only in play, with playerPose below 2, fallDepth zero
            // and itemFlag still 0.
            if ((game.gameState == 3) && (game.playerPose < 2) &&
                    (game.fallDepth == 0) && (game.itemFlag == 0))
            {
                game.itemFlag = 11;
            }
            return;
        case 50:
            moveUp();
            return;
        case 56:
            moveDown();
            return;
        case 52:
            turnLeft();
            return;
        case 54:
            turnRight();
            return;
        case 53:
            confirm();
            return;
        }
        // Keys not handled above fall through to the device's game actions, so joysticks and arrow
        // keys reach the same handlers as the digits.
        switch (getGameAction(action))
        {
        case FIRE:
            confirm();
            return;
        case UP:
            moveUp();
            return;
        case LEFT:
            turnLeft();
            return;
        case DOWN:
            moveDown();
            return;
        case RIGHT:
            turnRight();
            return;
        }
    }

    /**
     * Handles select for the current screen. Each branch either changes page or state and returns,
     * or leaves the state unchanged.
     */
    private void confirm()
    {
        switch (game.gameState)
        {
        case 1:
            // On the main menu, the row is found from menuCursor - difficulty. When difficulty is
            // 1, an extra entry sits at row 1 and every other entry moves down one. For example,
            // new game is row 1 with difficulty 0, and row 2 with difficulty 1, and both give case
            // 1.
            if (game.stageState == -1)
            {
                switch (game.menuCursor - game.difficulty)
                {
                case 0:
                    // Case 0 is only reached through the extra entry shown when difficulty is 1.
                    // It re-enters play without loading a level.
                    game.gameState = 3;
                    game.midiPlayer.loadTrack(2, true);
                    return;
                case 1:
                    // Starts over from level 1. loadLevel runs before the music so the level is
                    // ready when play resumes.
                    game.currentLevel = 1;
                    game.loadLevel();
                    game.midiPlayer.loadTrack(2, true);
                    return;
                case 2:
                    // This is the row that paint draws in red with shopLabel. It asks the platform
                    // to open shopUrl, prints any failure, then ends the MIDlet whatever the
                    // request returned.
                    try
                    {
                        game.platformRequest(game.shopUrl);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    game.notifyDestroyed();
                    return;
                case 3:
                    setMenuPage(1);
                    return;
                case 4:
                    setMenuPage(0);
                    return;
                case 5:
                    // Loads the three images used only by the exit screens. A failure leaves those
                    // fields as they were, and the screen still switches to 200.
                    try
                    {
                        game.splashImage = Image.createImage("/logo/out.png");
                        game.logoImage = Image.createImage("/logo/last1.png");
                        game.textImage = Image.createImage("/logo/exit.png");
                    }
                    catch (Exception e)
                    {
                    }
                    // Entering 200 without resetting the cursor or the counters is fine because
                    // the exit screens draw no rows.
                    game.stageState = 200;
                    return;
                }
            }
            // Select on the first exit screen goes back to the main menu. It also drops the three
            // exit images, and select at stage -1 reloads them.
            if (game.stageState == 200)
            {
                game.stageState = -1;
                game.splashImage = null;
                game.logoImage = null;
                game.textImage = null;
                return;
            }
            // Select on the second exit screen makes the same shop request as the red menu row and
            // then ends the MIDlet.
            if (game.stageState == 201)
            {
                try
                {
                    game.platformRequest(game.shopUrl);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                game.notifyDestroyed();
                return;
            }
            // The options page has two selectable rows. Row 1 toggles music through setMuted, and
            // row 2 goes back. Its label is read from MidiPlayer.muted in paint.
            if (game.stageState == 0)
            {
                switch (game.menuCursor)
                {
                case 1:
                    if (MidiPlayer.muted)
                    {
                        game.midiPlayer.setMuted(false);
                    }
                    else
                    {
                        game.midiPlayer.setMuted(true);
                    }
                    break;
                case 2:
                    setMenuPage(-1);
                    break;
                }
                return;
            }
            // Any text page closes to the main menu on select. Paging is done with up and down.
            if (game.stageState > 0)
            {
                setMenuPage(-1);
                return;
            }
            break;
        // Screen 2 has two forms. When stateFlag is 0, paint pins menuCursor to 1, so select moves
        // on to the next level unless currentLevel is already 6, in which case it returns to the
        // main menu with difficulty reset to 0.
        case 2:
            if (game.stateFlag == 0)
            {
                if ((game.currentLevel == 6) || (game.stateFlag == 1) || ((game.stateFlag == 0) && (game.menuCursor == 2)))
                {
                    game.gameState = 1;
                    setMenuPage(-1);
                    game.difficulty = 0;
                }
                else
                {
                    game.currentLevel += 1;
                    game.loadLevel();
                    game.midiPlayer.loadTrack(2, true);
                }
            }
            // stateFlag is read again here, after the first block may have run loadLevel.
            if (game.stateFlag != 1)
            {
                return;
            }
            // When stateFlag is 1, row 1 reloads the same level because currentLevel is unchanged.
            // Any other row returns to the main menu and keeps difficulty as it is.
            if (game.menuCursor == 1)
            {
                game.loadLevel();
                game.midiPlayer.loadTrack(2, true);
                return;
            }
            setMenuPage(-1);
            game.menuCursor = 1;
            game.gameState = 1;

            break;
        // Select in play sets itemFlag to 4, but only while playerPose is 0.
        case 3:
            if (game.playerPose == 0)
            {
                game.itemFlag = 4;
            }
            break;
        // The in-play menu's main list (savedState 0) has rows 1 to 5: resume, restart the level,
        // toggle music, show the enemyNames list, and open the confirmation list.
        case 4:
            if (game.savedState == 0)
            {
                if (game.menuCursor == 1)
                {
                    game.gameState = 3;
                    game.midiPlayer.loadTrack(2, true);
                }
                // Restart reloads the current level without changing currentLevel, then restarts
                // the music.
                if (game.menuCursor == 2)
                {
                    game.loadLevel();
                    game.midiPlayer.loadTrack(2, true);
                    return;
                }
                // This flips the static flag that paint reads to pick the label for row 3.
                if (game.menuCursor == 3)
                {
                    MidiPlayer.muted = !MidiPlayer.muted;
                }
                // savedState 1 shows the enemyNames text. Any select there returns to the main
                // list.
                if (game.menuCursor == 4)
                {
                    game.savedState = 1;
                    game.menuSelection = 0;
                    game.timerB = 0;
                    game.fadeLevel = 15;
                }
                // The confirmation list starts with the cursor on row 1 and menuSelection at 1, so
                // the blink phase starts one tick ahead.
                if (game.menuCursor == 5)
                {
                    game.savedState = 2;
                    game.menuCursor = 1;
                    game.menuSelection = 1;
                    game.timerB = 0;
                    game.fadeLevel = 15;
                    return;
                }
                break;
            }
            if (game.savedState == 1)
            {
                game.savedState = 0;
                game.menuSelection = 0;
                game.timerB = 0;
                game.fadeLevel = 15;
                return;
            }
            // On the confirmation list, row 1 leaves play for screen 1 with stageState unchanged.
            // Row 2 resumes play.
            if (game.savedState == 2)
            {
                if (game.menuCursor == 1)
                {
                    game.menuCursor = 1;
                    game.gameState = 1;
                    game.menuSelection = 0;
                    game.timerB = 0;
                    game.fadeLevel = 15;
                    return;
                }
                game.gameState = 3;
                game.midiPlayer.loadTrack(2, true);
                break;
            }
            break;
        }
    }

    /**
     * Moves the cursor or page up on menus, or starts moving in play. The lower bound on every
     * menu is row 1, because row 0 is the header.
     */
    private void moveUp()
    {
        switch (game.gameState)
        {
        case 1:
            // This branch has no return, but the checks that follow fail when stageState is -1, so
            // it reaches the break.
            if ((game.stageState == -1) && (game.menuCursor > 1))
            {
                game.menuCursor -= 1;
            }
            if (game.stageState == 0)
            {
                if (game.menuCursor > 1)
                {
                    game.menuCursor -= 1;
                }
                return;
            }
            // Text pages are numbered from 1. Up stops at page 1, so page 3 goes to 2 and page 1
            // stays. Each turn restarts the slide and blink counters.
            if (game.stageState > 0)
            {
                if (game.stageState - 1 > 0)
                {
                    game.stageState -= 1;
                    game.menuSelection = 0;
                    game.timerB = 0;
                    game.fadeLevel = 15;
                }
                return;
            }
            break;
        case 2:
            // The form of screen 2 with stateFlag 0 has no cursor movement.
            if ((game.menuCursor > 1) && (game.stateFlag == 1))
            {
                game.menuCursor--;
            }
            break;
        case 3:
            // In play, a direction sets its axis and actionTimer 1, so the move repeats until
            // keyReleased clears the axis and actionTimer.
            game.viewX = 1;
            game.actionTimer = 1;
            break;
        // The enemyNames list (savedState 1) has no rows to move through.
        case 4:
            if ((game.savedState != 1) && (game.menuCursor > 1))
            {
                game.menuCursor -= 1;
            }
            break;
        }
    }

    /**
     * Mirrors moveUp. Each bottom limit matches the number of rows paint draws for that page.
     */
    private void moveDown()
    {
        switch (game.gameState)
        {
        case 1:
            // The main menu's last row is 5, or 6 when difficulty is 1. This matches the 6 or 7
            // rows paint draws, including header row 0.
            if ((game.stageState == -1) && (game.menuCursor < 5 + game.difficulty))
            {
                game.menuCursor += 1;
            }
            if (game.stageState == 0)
            {
                if (game.menuCursor < 2)
                {
                    game.menuCursor += 1;
                }
                return;
            }
            // paint shows page stageState from dialogTexts[stageState - 1], so pages run from 1 to
            // dialogTexts.length. With 3 texts, down moves 1 to 2 to 3 and stops.
            if ((game.stageState > 0) && (game.stageState < game.dialogTexts.length))
            {
                game.stageState += 1;
                game.menuSelection = 0;
                game.timerB = 0;
                game.fadeLevel = 15;
                return;
            }
            break;
        case 2:
            if ((game.stateFlag == 1) && (game.menuCursor < 2))
            {
                game.menuCursor += 1;
            }
            break;
        case 3:
            game.viewX = -1;
            game.actionTimer = 1;
            break;
        case 4:
            // The main list goes down to row 5. The confirmation list (savedState 2) goes down to
            // row 2.
            if (game.savedState == 0)
            {
                if (game.menuCursor < 5)
                {
                    game.menuCursor += 1;
                }
                return;
            }
            if ((game.savedState == 2) && (game.menuCursor < 2))
            {
                game.menuCursor += 1;
            }
            break;
        }
    }

    /**
     * Sets bossFlag to -1 for left and starts the repeat with actionTimer. keyReleased zeroes
     * both.
     */
    private void turnLeft()
    {
        if (game.gameState == 3)
        {
            game.bossFlag = -1;
            game.actionTimer = 1;
        }
    }

    /**
     * Sets bossFlag to +1 for right, the mirror of turnLeft.
     */
    private void turnRight()
    {
        if (game.gameState == 3)
        {
            game.bossFlag = 1;
            game.actionTimer = 1;
        }
    }

    /**
     * Only play reacts to releases. It clears the released key's axis and stops the repeat started
     * by the move methods.
     */
    public final void keyReleased(int key)
    {
        switch (game.gameState)
        {
        case 3:
            // getGameAction throws for a key code with no mapping. op stays 0, which matches no
            // game action, and the release still stops actionTimer in the final branch.
            int op = 0;
            try
            {
                op = getGameAction(key);
            }
            catch (Exception ignored)
            {
            }
            // Every release in play zeroes actionTimer, even one that matches neither axis. Only
            // the matching axis field (bossFlag for horizontal, viewX for vertical) is cleared, so
            // releasing one key while another is held keeps the other axis set but stops the
            // repeat.
            if ((op == RIGHT) || (op == LEFT) || (key == 52) || (key == 54) || (key == game.leftSoftKey))
            {
                game.actionTimer = 0;
                game.bossFlag = 0;
            }
            else if ((op == UP) || (op == DOWN) || (key == 50) || (key == 56))
            {
                game.actionTimer = 0;
                game.viewX = 0;
            }
            else game.actionTimer = 0;
            break;
        }
    }

    /**
     * Draws the screen chosen by gameState. Menu rows share one layout: two images[6] caps
     * anchored top-left and top-right, a bar images[7] at x 5, and text at x 50, each moved
     * sideways by enemyKinds[row + 10]. Rows are 40 pixels apart and slide with timerB.
     */
    public final void paint(Graphics g)
    {
        switch (game.gameState)
        {
        case 1:
            // Stages below -2 draw nothing here, so the last frame stays on screen.
            if (game.stageState < -2)
                break;
            g.setColor(0, 0, 0);
            // The clip is reset to the full screen, since drawDungeon and earlier frames leave
            // small clips behind.
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            g.setColor(219, 199, 171);
            if (game.stageState == -4)
            {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                g.drawImage(game.currentImage, game.screenWidth / 2, game.screenHeight / 2, 3);
            }
            else if (game.stageState == -3)
            {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                g.drawImage(game.currentImage, game.screenWidth / 2, game.screenHeight / 2, 3);
            }
            else if (game.stageState == -2)
            {
                // Draws currentImage at the top-left corner. The label at itemNames[18] blinks: it
                // shows when menuSelection mod 40 is 20 to 39. For example, 25 shows it and 45
                // hides it.
                g.setColor(255, 255, 255);
                g.setFont(Font.getFont(0, 0, 8));
                g.drawImage(game.currentImage, 0, 0, 0);
                if (game.menuSelection % 40 > 19)
                {
                    g.drawString(game.itemNames[18], game.screenWidth / 2, game.screenHeight - 25, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            else
            {
                // The two exit screens lay out the same two 39x18 pieces of textImage at opposite
                // bottom corners: 200 has piece 0 on the left, and 201 swaps them. Smaller pieces
                // beside them differ between the two screens.
                int row;
                if (game.stageState == 200)
                {
                    g.drawImage(game.logoImage, 0, 0, 0);
                    g.drawRegion(game.textImage, 0, 0, 39, 18, 0, 10, game.screenHeight - 12 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(game.textImage, 39, 0, 39, 18, 0, game.screenWidth - 10 - 39, game.screenHeight - 12 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(game.textImage, 78, 5, 13, 13, 0, 23, game.screenHeight - 15 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(game.textImage, 92, 6, 12, 12, 0, game.screenWidth - 10 - 39 + 13, game.screenHeight - 15 - 10, Graphics.BOTTOM | Graphics.LEFT);
                }
                else if (game.stageState == 201)
                {
                    g.drawImage(game.splashImage, 0, 0, 0);
                    g.drawRegion(game.textImage, 39, 0, 39, 18, 0, 10, game.screenHeight - 12 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(game.textImage, 0, 0, 39, 18, 0, game.screenWidth - 10 - 39, game.screenHeight - 12 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(game.textImage, 104, 4, 29, 14, 0, 15, game.screenHeight - 15 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(game.textImage, 133, 4, 29, 13, 0, game.screenWidth - 10 - 39 + 5, game.screenHeight - 15 - 10, Graphics.BOTTOM | Graphics.LEFT);
                }
                else if (game.stageState == -1)
                {
                    int i;
                    // The main menu draws 6 rows, or 7 with the extra entry when difficulty is 1,
                    // and row 0 is the header.
                    if (game.difficulty == 0)
                    {
                        i = 6;
                    }
                    else
                    {
                        i = 7;
                    }
                    // Font.getFont(0, 1, 0) is the system face, bold, medium size.
                    g.setFont(Font.getFont(0, 1, 0));
                    row = 0;
                    while (row < i)
                    {
                        g.setColor(219, 199, 171);
                        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT. With timerB 0, row 2's cap is
                        // at y -110 + 80 = -30, so rows sit above the screen until timerB grows.
                        g.drawImage(game.images[6], 15 + game.enemyKinds[(row + 10)], -110 + row * 40 + game.timerB, 20);
                        g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyKinds[(row + 10)], -110 + row * 40 + game.timerB, 24);
                        g.drawImage(game.images[7], 5 + game.enemyKinds[(row + 10)], -99 + row * 40 + game.timerB, 20);
                        // The selected row blinks by switching to dark gray for 20 of every 40
                        // menuSelection ticks.
                        if ((row == game.menuCursor) && (game.menuSelection % 40 > 19))
                        {
                            g.setColor(64, 64, 64);
                        }
                        else
                        {
                            g.setColor(219, 199, 171);
                        }
                        // The shop row (row 2, or row 3 with difficulty 1) is red, but still
                        // blinks gray when selected.
                        if (((row == 2) && (game.difficulty == 0)) || ((row == 3) && (game.difficulty == 1)))
                        {
                            g.setColor(255, 0, 0);
                            if ((row == game.menuCursor) && (game.menuSelection % 40 > 19))
                            {
                                g.setColor(64, 64, 64);
                            }
                            else
                            {
                                g.setColor(255, 0, 0);
                            }
                        }
                        // Labels follow the same shift as confirm. With difficulty 0: row 1 is
                        // itemNames[1], row 2 is the shop, rows 3 and 4 are itemNames[2] and [3],
                        // and row 5 is itemNames[20]. With difficulty 1, row 1 is itemNames[17]
                        // and the rest move down one.
                        if (row == 0)
                        {
                            g.drawImage(game.images[5], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB - 2, 20);
                        }
                        else if ((row == 1) && (game.difficulty == 1))
                        {
                            g.drawString(game.itemNames[17], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB, 20);
                        }
                        else if (((row == 1) && (game.difficulty == 0)) || ((row == 2) && (game.difficulty == 1)))
                        {
                            g.drawString(game.itemNames[(row - game.difficulty)], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB, 20);
                        }
                        else if (((row == 5) && (game.difficulty == 0)) || ((row == 6) && (game.difficulty == 1)))
                        {
                            g.drawString(game.itemNames[20], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB, 20);
                        }
                        else if (((row == 2) && (game.difficulty == 0)) || ((row == 3) && (game.difficulty == 1)))
                        {
                            g.drawString(game.shopLabel, 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB, 20);
                        }
                        else
                        {
                            // Rows 3 and 4 with difficulty 0, or 4 and 5 with difficulty 1, use
                            // itemNames[row - 1 - difficulty]. For example, row 4 with difficulty
                            // 1 gives itemNames[2].
                            g.drawString(game.itemNames[(row - 1 - game.difficulty)], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB, 20);
                        }
                        row += 1;
                    }
                }
                else if (game.stageState == 0)
                {
                    // The options page has three rows: header, music toggle and back. The toggle
                    // label is itemNames[16] while muted and itemNames[19] otherwise.
                    g.setFont(Font.getFont(0, 1, 0));
                    row = 0;
                    while (row < 3)
                    {
                        g.drawImage(game.images[6], 15 + game.enemyKinds[(row + 10)], -110 + row * 40 + game.timerB, 20);
                        g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyKinds[(row + 10)], -110 + row * 40 + game.timerB, 24);
                        g.drawImage(game.images[7], 5 + game.enemyKinds[(row + 10)], -99 + row * 40 + game.timerB, 20);
                        if ((row == game.menuCursor) && (game.menuSelection % 40 > 19))
                        {
                            g.setColor(64, 64, 64);
                        }
                        else
                        {
                            g.setColor(219, 199, 171);
                        }
                        if (row == 0)
                        {
                            g.drawImage(game.images[5], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB - 2, 20);
                        }
                        if (row == 1)
                        {
                            if (MidiPlayer.muted)
                            {
                                g.drawString(game.itemNames[16], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB, 20);
                            }
                            else
                            {
                                g.drawString(game.itemNames[19], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB, 20);
                            }
                        }
                        if (row == 2)
                        {
                            g.drawString(game.itemNames[7], 50 + game.enemyKinds[(row + 10)], -95 + row * 40 + game.timerB, 20);
                        }
                        row += 1;
                    }
                }
                else if (game.stageState > 0)
                {
                    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);
                    // Every line of every page starts at one x offset, centred from the width of
                    // the first line of page 1 against a fixed 220. For example, a 120-pixel line
                    // gives (220 - 120) / 2 = 50, plus 5.
                    int textWidth = (220 - font.stringWidth(game.dialogTexts[0][0])) / 2;

                    for (row = 0; row < game.dialogTexts[(game.stageState - 1)].length; row++)
                    {
                        g.drawImage(game.images[7], 5 + game.enemyKinds[10], -99 + row * 30 + game.timerB, 20);
                        if (row == 0)
                        {
                            g.drawImage(game.images[6], 15 + game.enemyKinds[10], -110 + row * 30 + game.timerB, 20);
                            g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyKinds[10], -110 + row * 30 + game.timerB, 24);
                        }
                        g.drawString(game.dialogTexts[(game.stageState - 1)][row], textWidth + 5 + game.enemyKinds[10], -95 + row * 30 + game.timerB, 20);
                    }
                    if (game.stepYs == null)
                    {
                        try
                        {
                            this.uiImage = Image.createImage("/uad.png");
                        }
                        catch (Exception localException)
                        {
                        }
                    }
                    // Each 7x7 clip shows either rows 0 to 6 of uiImage (drawn at y screenHeight -
                    // 10) or rows 7 to 13 (drawn 7 higher). Page 1 shows only the lower glyph at x
                    // 117, page 4 only the upper, and any other page shows the upper at 113 and
                    // the lower at 123.
                    if (game.stageState == 1)
                    {
                        g.setClip(117, game.screenHeight - 10, 7, 7);
                        g.drawImage(this.uiImage, 117, game.screenHeight - 10 - 7, 0);


                    } else if (game.stageState == 4)
                    {
                        g.setClip(117, game.screenHeight - 10, 7, 7);
                        g.drawImage(this.uiImage, 117, game.screenHeight - 10, 0);


                    }
                    else
                    {
                        g.setClip(113, game.screenHeight - 10, 7, 7);
                        g.drawImage(this.uiImage, 113, game.screenHeight - 10, 0);

                        g.setClip(123, game.screenHeight - 10, 7, 7);
                        g.drawImage(this.uiImage, 123, game.screenHeight - 10 - 7, 0);
                    }
                }
            }
            break;
        case 2:
            int textIndex = 0;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            g.setFont(Font.getFont(0, 1, 0));
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            // With stateFlag 0, paint forces the cursor to row 1, so select there always continues
            // or, on level 6, leaves.
            if (game.stateFlag == 0)
            {
                if (game.menuCursor != 1)
                {
                    game.menuCursor = 1;
                }

                for (int i = 0; i < 2; i++)
                {
                    g.drawImage(game.images[6], 15 + game.enemyKinds[(i + 10)], -110 + i * 40 + game.timerB, 20);
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyKinds[(i + 10)], -110 + i * 40 + game.timerB, 24);
                    g.drawImage(game.images[7], 5 + game.enemyKinds[(i + 10)], -99 + i * 40 + game.timerB, 20);
                    if ((i == game.menuCursor) && (game.menuSelection % 40 > 19))
                    {
                        g.setColor(64, 64, 64);
                    }
                    else
                    {
                        g.setColor(219, 199, 171);
                    }
                    // Row 1's label is itemNames[10] below level 6 and itemNames[0] from level 6
                    // on. Row 0 is itemNames[8].
                    if (game.currentLevel < 6)
                    {
                        if (i == 0)
                        {
                            textIndex = 8;
                        }
                        if (i == 1)
                        {
                            textIndex = 10;
                        }
                        if (i == 2)
                        {
                            textIndex = 7;
                        }
                    }
                    else
                    {
                        if (i == 0)
                        {
                            textIndex = 8;
                        }
                        if (i == 1)
                        {
                            textIndex = 0;
                        }
                        if (i == 2)
                        {
                            textIndex = 7;
                        }
                    }
                    g.drawString(game.itemNames[textIndex], 50 + game.enemyKinds[(i + 10)], -95 + i * 40 + game.timerB, 20);
                }
            }
            // With stateFlag 1 there are three rows: itemNames[9] as header, then itemNames[6] and
            // [7] for the two choices confirm handles (reload and leave).
            if (game.stateFlag == 1)
            {
                for (int i = 0; i < 3; i++)
                {
                    g.drawImage(game.images[6], 15 + game.enemyKinds[(i + 10)], -110 + i * 40 + game.timerB, 20);
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyKinds[(i + 10)], -110 + i * 40 + game.timerB, 24);
                    g.drawImage(game.images[7], 5 + game.enemyKinds[(i + 10)], -99 + i * 40 + game.timerB, 20);
                    if ((i == game.menuCursor) && (game.menuSelection % 40 > 19))
                    {
                        g.setColor(64, 64, 64);
                    }
                    else
                    {
                        g.setColor(219, 199, 171);
                    }
                    if (i == 0)
                    {
                        textIndex = 9;
                    }
                    else if (i == 1)
                    {
                        textIndex = 6;
                    }
                    else
                    {
                        textIndex = 7;
                    }
                    g.drawString(game.itemNames[textIndex], 50 + game.enemyKinds[(i + 10)], -95 + i * 40 + game.timerB, 20);
                }
            }
            break;
        case 3:
            drawDungeon(g);
            break;
        case 4:
            // In the in-play menu, savedState picks which list is drawn, using the same row layout
            // as the other menus.
            int i1 = 0;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            g.setColor(64, 64, 64);
            g.setFont(Font.getFont(0, 1, 0));
            switch (game.savedState)
            {
            case 0:
                for (i1 = 0; i1 < 6; i1++)
                {
                    g.drawImage(game.images[6], 15 + game.enemyKinds[(i1 + 10)], -110 + i1 * 40 + game.timerB, 20);
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyKinds[(i1 + 10)], -110 + i1 * 40 + game.timerB, 24);
                    g.drawImage(game.images[7], 5 + game.enemyKinds[(i1 + 10)], -99 + i1 * 40 + game.timerB, 20);
                    if ((i1 == game.menuCursor) && (game.menuSelection % 40 > 19))
                    {
                        g.setColor(64, 64, 64);
                    }
                    else
                    {
                        g.setColor(219, 199, 171);
                    }
                    // Row 3 is the music toggle. Its label is itemDescriptions[6] while music
                    // plays and itemDescriptions[3] while muted. The other rows use
                    // itemDescriptions[row].
                    if ((i1 == 3) && (!MidiPlayer.muted))
                    {
                        g.drawString(game.itemDescriptions[6], 50 + game.enemyKinds[(i1 + 10)], -95 + i1 * 40 + game.timerB, 20);
                    }
                    else
                    {
                        g.drawString(game.itemDescriptions[i1], 50 + game.enemyKinds[(i1 + 10)], -95 + i1 * 40 + game.timerB, 20);
                    }
                }
                break;
            // The enemyNames list is drawn in one colour with no highlight, one line per 40
            // pixels, because the cursor does not move there.
            case 1:
                g.setColor(219, 199, 171);
                for (i1 = 0; i1 < game.enemyNames.length; i1++)
                {
                    g.drawImage(game.images[6], 15 + game.enemyKinds[(i1 + 10)], -110 + i1 * 40 + game.timerB, 20);
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyKinds[(i1 + 10)], -110 + i1 * 40 + game.timerB, 24);
                    g.drawImage(game.images[7], 5 + game.enemyKinds[(i1 + 10)], -99 + i1 * 40 + game.timerB, 20);
                    g.drawString(game.enemyNames[i1], 50 + game.enemyKinds[(i1 + 10)], -95 + i1 * 40 + game.timerB, 20);
                }
                break;
            // The confirmation list draws itemDescriptions[7] as header, then [8] and [9] for rows
            // 1 and 2.
            case 2:
                for (i1 = 0; i1 < 3; i1++)
                {
                    g.drawImage(game.images[6], 15 + game.enemyKinds[(i1 + 10)], -110 + i1 * 40 + game.timerB, 20);
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyKinds[(i1 + 10)], -110 + i1 * 40 + game.timerB, 24);
                    g.drawImage(game.images[7], 5 + game.enemyKinds[(i1 + 10)], -99 + i1 * 40 + game.timerB, 20);
                    if ((i1 == game.menuCursor) && (game.menuSelection % 40 > 19))
                    {
                        g.setColor(64, 64, 64);
                    }
                    else
                    {
                        g.setColor(219, 199, 171);
                    }
                    g.drawString(game.itemDescriptions[(i1 + 7)], 50 + game.enemyKinds[(i1 + 10)], -95 + i1 * 40 + game.timerB, 20);
                }
            }
            break;
        }
    }

    protected final void hideNotify()
    {
        // Hiding the canvas mid-play pauses the game. Music stops and the pause menu opens at
        // entry 1 with savedState left as it was. A negative playerSide skips this.
        if ((game.gameState == 3) && (game.playerSide >= 0))
        {
            game.midiPlayer.stop();
            game.gameState = 4;
            game.actionTimer = 0;
            game.pauseTimer = 20;
            game.frameCounter = 0;
            game.menuCursor = 1;
        }
    }

    /**
     * Draws the play view. levelPathX[mapRows] lists cell offsets in (dx, dy) pairs relative to
     * the player cell (gridCols, gridRows), and levelPathY[mapRows] lists their screen points in
     * matching pairs. Cells are drawn in list order, so later ones cover earlier ones. Three
     * passes draw the level above 3 layer, the floor, then objects, sprites and the player,
     * followed by the HUD and any dialog.
     */
    private void drawDungeon(Graphics g)
    {
        int jitter = 0;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        int tileType;
        byte tileValue;
        // From level 4 on, cells with tile 1 get images[31] in a pass of their own, beneath
        // everything else. Below level 4, tile 1 is drawn in the floor pass instead.
        if (game.currentLevel > 3)
        {
            // levelTileCounts counts bytes, not cells, so a list of 10 cells has a count of 20 and
            // the loop steps by 2.
            for (int tileType1 = 0; tileType1 < game.levelTileCounts[game.mapRows]; tileType1 += 2)
            {
                byte dx = game.levelPathX[game.mapRows][tileType1];
                byte dy = game.levelPathX[game.mapRows][(tileType1 + 1)];
                // The grid is 27 columns by 16 rows. Offsets that land outside are skipped. For
                // example, gridCols 1 with dx -2 gives column -1, which is skipped.
                if ((dx + game.gridCols >= 0) && (dx + game.gridCols < 27) && (dy + game.gridRows >= 0) && (dy + game.gridRows < 16))
                {
                    tileValue = game.tileGrid[(dx + game.gridCols)][(dy + game.gridRows)];
                    if (tileValue == 1)
                    {
                        g.drawImage(game.images[31], game.levelPathY[game.mapRows][tileType1] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType1 + 1)] - game.offsetYFromCenter, 36);
                    }
                }
            }
        }
        // Floor pass: tile 0, 4 to 24 and 40 to 59 get a floor piece. Tiles 60 to 91 get theirs in
        // the next pass.
        for (tileType = 0; tileType < game.levelTileCounts[game.mapRows]; tileType += 2)
        {
            byte dx = game.levelPathX[game.mapRows][tileType];
            byte dy = game.levelPathX[game.mapRows][(tileType + 1)];
            if ((dx + game.gridCols >= 0) && (dx + game.gridCols < 27) && (dy + game.gridRows >= 0) && (dy + game.gridRows < 16))
            {
                tileValue = game.tileGrid[(dx + game.gridCols)][(dy + game.gridRows)];
                // mapRows % 6 indexes the six-entry frame tables (frameBytes, stepXs, the
                // animBytes arrays), so mapRows 8 uses entry 2.
                int offsetA = game.mapRows % 6;
                if ((tileValue == 0) || ((tileValue < 60) && (tileValue > 39)) || ((tileValue < 25) && (tileValue > 3)))
                {
                    // Clip-and-shift picks one frame out of a strip. The clip is frameBytes wide
                    // and frameBytesB tall, ending at the cell's screen point, and the image is
                    // moved left by stepXs so only that frame shows. Anchor 36 is BOTTOM|LEFT.
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.frameBytesB[offsetA] - game.offsetYFromCenter, game.frameBytes[offsetA], game.frameBytesB[offsetA]);
                    g.drawImage(game.images[12], game.levelPathY[game.mapRows][tileType] - game.stepXs[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter, 36);
                }
                // Below level 4, tile 1 gets the floor plus images[8], moved by animBytesA and
                // animBytesB for the current frame.
                if ((tileValue == 1) && (game.currentLevel < 4))
                {
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.frameBytesB[offsetA] - game.offsetYFromCenter, game.frameBytes[offsetA], game.frameBytesB[offsetA]);
                    g.drawImage(game.images[12], game.levelPathY[game.mapRows][tileType] - game.stepXs[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter, 36);
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.frameBytesB[offsetA] - game.offsetYFromCenter, game.frameBytes[offsetA], game.frameBytesB[offsetA]);
                    g.drawImage(game.images[8], game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter - game.animBytesA[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesB[offsetA], 36);
                }
                // While fallDepth is above zero, the player is drawn here, under the third-pass
                // objects, lowered by fallDepth pixels. The images[33] overlay only appears once
                // fallDepth passes 5.
                if ((game.fallDepth > 0) && (dx == 0) && (dy == 0))
                {
                    // The player strip is cut to 29x54 and lowered by fallDepth pixels.
                    // dirDeltaAlt[actionTimer] picks the frame, the same as in the later pass.
                    g.setClip(game.screenHalfWidth - 15, game.screenHeight - 92 + game.fallDepth, 29, 54);
                    g.drawImage(game.images[0], game.screenHalfWidth - 15 - game.dirDeltaAlt[game.actionTimer], game.screenHeight - 38 + game.fallDepth, 36);
                    // Java's % keeps the sign of the dividend, so nextInt() % 6 gives -5 to 5 and
                    // the overlay shakes both ways. Its clip falls three pixels for each step of
                    // fallDepth.
                    offsetA = game.random.nextInt() % 6;
                    int offsetB = game.random.nextInt() % 6;
                    g.setClip(game.screenHalfWidth - 8 + offsetA, game.screenHeight - 41 + game.fallDepth * 3 + offsetB, 17, 16);
                    if (game.fallDepth > 5)
                    {
                        g.drawImage(game.images[33], game.screenHalfWidth - 8 - 14 + offsetA, game.screenHeight - 41 + game.fallDepth * 3 - 38 + offsetB, 20);
                    }
                }
            }
        }
        // Object pass: tile values pick an image and crop, then any sprites listed in
        // tileMetaGrid, then the player cell. All of these cover the floor drawn above.
        for (tileType = 0; tileType < game.levelTileCounts[game.mapRows]; tileType += 2)
        {
            byte dx = game.levelPathX[game.mapRows][tileType];
            byte dy = game.levelPathX[game.mapRows][(tileType + 1)];
            if ((dx + game.gridCols >= 0) && (dx + game.gridCols < 27) && (dy + game.gridRows >= 0) && (dy + game.gridRows < 16))
            {
                tileValue = game.tileGrid[(dx + game.gridCols)][(dy + game.gridRows)];
                int offsetA =  game.mapRows % 6;
                switch (tileValue)
                {
                // Clip-and-shift over a 9-wide strip. frameCounter 1 shifts images[9] 9 pixels
                // left, so its second frame fills the clip.
                case 13:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.tileOffsetX[game.mapRows], game.levelPathY[game.mapRows][(tileType + 1)] - game.tileOffsetY[game.mapRows] - 40 - game.offsetYFromCenter, 9, 30);
                    g.drawImage(game.images[9], game.levelPathY[game.mapRows][tileType] + game.tileOffsetX[game.mapRows] - game.offsetXFromCenter - game.frameCounter * 9, game.levelPathY[game.mapRows][(tileType + 1)] - 10 - game.offsetYFromCenter - game.tileOffsetY[game.mapRows], 36);
                    break;
                case 11:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesG[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesH[offsetA] - 18 - game.offsetYFromCenter, 18, 18);
                    g.drawImage(game.images[15], game.levelPathY[game.mapRows][tileType] + game.animBytesG[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesH[offsetA], 36);
                    break;
                case 10:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesG[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesH[offsetA] - 21 - game.offsetYFromCenter, 17, 21);
                    g.drawImage(game.images[18], game.levelPathY[game.mapRows][tileType] + game.animBytesG[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesH[offsetA], 36);
                    break;
                case 9:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesG[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesH[offsetA] - 11 - game.offsetYFromCenter, 15, 11);
                    g.drawImage(game.images[17], game.levelPathY[game.mapRows][tileType] + game.animBytesG[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesH[offsetA], 36);
                    break;
                case 8:
                // Tiles 8 and 21 draw the same 21x24 crop of images[14], 8 pixels above the point.
                case 21:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesG[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesF[offsetA] - 32 - game.offsetYFromCenter, 21, 24);
                    g.drawImage(game.images[14], game.levelPathY[game.mapRows][tileType] + game.animBytesG[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - 8 - game.animBytesF[offsetA], 36);
                    break;
                case 7:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesE[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesF[offsetA] - 55 - game.offsetYFromCenter, 52, 55);
                    g.drawImage(game.images[16], game.levelPathY[game.mapRows][tileType] + game.animBytesE[offsetA] - game.offsetXFromCenter - 64, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesF[offsetA], 36);
                    break;
                // The same images[16] piece as tile 7 while pauseTimer is above 20. Otherwise the
                // clip is cut to 32 rows and the image is moved 55 pixels down, so a different
                // part of the strip shows there.
                case 6:
                    if (game.pauseTimer > 20)
                    {
                        g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesE[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesF[offsetA] - 55 - game.offsetYFromCenter, 52, 55);
                        g.drawImage(game.images[16], game.levelPathY[game.mapRows][tileType] + game.animBytesE[offsetA] - game.offsetXFromCenter - 64, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesF[offsetA], 36);
                    }
                    else
                    {
                        g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesE[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesF[offsetA] - 32 - game.offsetYFromCenter, 52, 32);
                        g.drawImage(game.images[16], game.levelPathY[game.mapRows][tileType] + game.animBytesE[offsetA] - game.offsetXFromCenter - 64, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesF[offsetA] + 55, 36);
                    }
                    break;
                case 5:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesE[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesF[offsetA] - 38 - game.offsetYFromCenter, 56, 38);
                    g.drawImage(game.images[19], game.levelPathY[game.mapRows][tileType] + game.animBytesE[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesF[offsetA], 36);
                    break;
                // Tile 4 shows images[16] from x 0 in a 64x89 clip. Tiles 6 and 7 shift the same
                // image 64 left to show the part after it.
                case 4:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesE[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesF[offsetA] - 87 - game.offsetYFromCenter, 64, 89);
                    g.drawImage(game.images[16], game.levelPathY[game.mapRows][tileType] + game.animBytesE[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesF[offsetA] + 4, 36);
                    break;
                // Tiles 2 and 3 use the floor's clip-and-shift with their own tables (animBytesC
                // and D for size, stepYs for the shift) on images[11] and images[10].
                case 3:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesD[offsetA] - game.offsetYFromCenter, game.animBytesC[offsetA], game.animBytesD[offsetA]);
                    g.drawImage(game.images[11], game.levelPathY[game.mapRows][tileType] - game.stepYs[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - 1 - game.offsetYFromCenter, 36);
                    break;
                case 2:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesD[offsetA] - game.offsetYFromCenter, game.animBytesC[offsetA], game.animBytesD[offsetA]);
                    g.drawImage(game.images[10], game.levelPathY[game.mapRows][tileType] - game.stepYs[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - 1 - game.offsetYFromCenter, 36);
                    break;
                // Tile 12 skips the first 128 pixels of images[13], then steps 58 pixels per
                // frameCounter, matching its 58-wide clip.
                case 12:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesE[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesF[offsetA] - 70 - game.offsetYFromCenter, 58, 70);
                    g.drawImage(game.images[13], game.levelPathY[game.mapRows][tileType] + game.animBytesE[offsetA] - game.offsetXFromCenter - 128 - game.frameCounter * 58, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesF[offsetA], 36);
                    break;
                // Tiles 51 and 52 are drawn uncropped over the full screen clip.
                case 51:
                    g.setClip(0, 0, game.screenWidth, game.screenHeight);
                    g.drawImage(game.images[34], game.levelPathY[game.mapRows][tileType] + game.animBytesG[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesH[offsetA], 36);
                    break;
                case 52:
                    g.setClip(0, 0, game.screenWidth, game.screenHeight);
                    g.drawImage(game.images[4], game.levelPathY[game.mapRows][tileType] + game.animBytesG[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesH[offsetA], 36);
                    break;
                // Tiles 60 to 91 draw a floor piece, then images[19] raised by bounceCurve.
                // Subtraction binds tighter than the shift, so the index is (tileValue - 60) >> 1:
                // 60 and 61 give 0, and 91 gives 15.
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.frameBytesB[offsetA] - game.offsetYFromCenter, game.frameBytes[offsetA], game.frameBytesB[offsetA]);
                    g.drawImage(game.images[12], game.levelPathY[game.mapRows][tileType] - game.stepXs[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter, 36);
                    g.setClip(game.levelPathY[game.mapRows][tileType] - game.offsetXFromCenter + game.animBytesE[offsetA], game.levelPathY[game.mapRows][(tileType + 1)] - game.animBytesF[offsetA] - 32 - game.offsetYFromCenter - game.bounceCurve[(tileValue - 60 >> 1)], 52, 32);
                    g.drawImage(game.images[19], game.levelPathY[game.mapRows][tileType] + game.animBytesE[offsetA] - game.offsetXFromCenter, game.levelPathY[game.mapRows][(tileType + 1)] - game.offsetYFromCenter - game.animBytesF[offsetA] - game.bounceCurve[(tileValue - 60 >> 1)], 36);
                }
                int metaValue;
                int spriteType;
                int frame;
                int j;
                // each 4-bit nibble of the cell holds one sprite index plus one
                if ((metaValue = game.tileMetaGrid[(dx + game.gridCols)][(dy + game.gridRows)]) > 0)
                {
                    // The loop shifts the cell right 4 bits after each sprite until it is zero, so
                    // drawing empties that tileMetaGrid cell. It must be filled again before the
                    // next paint. The low nibble is drawn first, so 0x21 draws sprite 0, then
                    // sprite 1 on top.
                    while (game.tileMetaGrid[(dx + game.gridCols)][(dy + game.gridRows)] > 0)
                    {
                        spriteType = game.tileMetaGrid[(dx + game.gridCols)][(dy + game.gridRows)] & 0xF;
                        spriteType--;
                        // Nibbles 11 to 15 give indices 10 to 14 and are clamped to 0, so the
                        // per-sprite arrays are only read at 0 to 9.
                        if (spriteType > 9)
                        {
                            spriteType = 0;
                        }
                        // The angle is 360 - (mapRows * 15 + 5) degrees. For example, mapRows 2
                        // gives 325. The results are stored in game.viewY and game.viewTargetX, so
                        // paint overwrites those fields.
                        game.viewY = game.cosAt(360 - (game.mapRows * 15 + 5));
                        game.viewTargetX = game.sinAt(360 - (game.mapRows * 15 + 5));
                        // rotate the sprite position by the view angle (12-bit fixed point)
                        frame = game.viewY * game.enemyHp[spriteType] - game.viewTargetX * game.enemyTimer[spriteType];
                        frame >>= 12;
                        int k = game.viewTargetX * game.enemyHp[spriteType] + game.viewY * game.enemyTimer[spriteType];
                        k >>= 12;
                        // enemyHp[spriteType] and enemyTimer[spriteType] act as the sprite's two
                        // coordinates here. At a cosine of 4096 and sine 0, j is the first and k
                        // is the second, unchanged. j is the sideways offset from screenHalfWidth.
                        j = frame;
                        // The forward distance is scaled by 10 / depthScale, so k 50 at depthScale
                        // 25 lifts the sprite 20 pixels. depthScale must not be zero.
                        int depth = k * 10 / game.depthScale;
                        // Kind 11 is a 20x20 crop of images[14] with anchor 40 (BOTTOM|RIGHT), so
                        // the image's right edge sits 10 pixels right of the clip's right edge.
                        if (game.enemyKinds[spriteType] == 11)
                        {
                            g.setClip(game.screenHalfWidth + j - 10, game.screenHeight - depth - game.baseY - 35, 20, 20);
                            g.drawImage(game.images[14], game.screenHalfWidth + j + 10, game.screenHeight - game.baseY - depth - 15, 40);

                        }
                        else if ((game.enemyKinds[spriteType] == 2) || (game.enemyKinds[spriteType] == 4))
                        {
                            // Kinds 2 and 4 step through images[13] in 64-pixel frames:
                            // frameCounter << 6 equals frameCounter * 64, matching the 64-wide
                            // clip.
                            g.setClip(game.screenHalfWidth + j - 32, game.screenHeight - depth - game.baseY - 65, 64, 65);
                            g.drawImage(game.images[13], game.screenHalfWidth + j - 32 - (game.frameCounter << 6), game.screenHeight - game.baseY - depth, 36);

                        }
                        else
                        {
                            // Frame choice by position: j = 30 with depth 10 gives frame 2, j = -5
                            // with depth 20 gives frame 0, and j = -30 with depth 10 gives frame
                            // 4. When enemyState is 0, frameCounter adds the animation step.
                            if ((j > 0) && (j > depth))
                            {
                                frame = 2;
                            }
                            else if (depth > Math.abs(j))
                            {
                                frame = 0;
                            }
                            else
                            {
                                frame = 4;
                            }
                            if (game.enemyState[spriteType] == 0)
                            {
                                frame += game.frameCounter;
                            }
                            // dirDeltaX and dirDeltaY hold each kind's frame width and height. The
                            // clip is centred on j by halving the width, and the strip images[20 +
                            // kind] is shifted by frame times that width.
                            g.setClip(game.screenHalfWidth + j - (game.dirDeltaX[game.enemyKinds[spriteType]] >> 1), game.screenHeight - game.baseY - depth - game.dirDeltaY[game.enemyKinds[spriteType]], game.dirDeltaX[game.enemyKinds[spriteType]], game.dirDeltaY[game.enemyKinds[spriteType]]);
                            // On level 6, kind 10 gets a round rectangle behind it whose blue
                            // channel follows frameCounter. It sits 38 pixels up from the bottom
                            // instead of using baseY.
                            if ((game.currentLevel == 6) && (game.enemyKinds[spriteType] == 10))
                            {
                                g.setColor(192, 192, game.frameCounter * 192);
                                g.fillRoundRect(game.screenHalfWidth + j - (game.dirDeltaX[game.enemyKinds[spriteType]] >> 1), game.screenHeight - 38 - depth - game.dirDeltaY[game.enemyKinds[spriteType]], game.dirDeltaX[game.enemyKinds[spriteType]], game.dirDeltaY[game.enemyKinds[spriteType]], 20, 20);
                            }
                            g.drawImage(game.images[(20 + game.enemyKinds[spriteType])], game.screenHalfWidth + j - (game.dirDeltaX[game.enemyKinds[spriteType]] >> 1) - frame * game.dirDeltaX[game.enemyKinds[spriteType]], game.screenHeight - game.baseY - depth, 36);
                            if (game.enemyState[spriteType] > 0)
                            {
                                // & 0x7 keeps 0 to 7 even for a negative nextInt, so the
                                // images[33] overlay on a sprite with enemyState above 0 only
                                // shakes downward.
                                jitter = game.random.nextInt() & 0x7;
                                g.setClip(game.screenHalfWidth + j - 11, game.screenHeight - game.baseY - 33 - depth + jitter, 23, 23);
                                g.drawImage(game.images[33], game.screenHalfWidth + j - 11 - 23, game.screenHeight - game.baseY - 10 - depth + jitter, 36);
                            }
                        }
                        // Drops the nibble just drawn, bringing the next sprite into the low 4
                        // bits.
                        game.tileMetaGrid[(dx + game.gridCols)][(dy + game.gridRows)] = game.tileMetaGrid[(dx + game.gridCols)][(dy + game.gridRows)] >> 4;
                    }
                }
                // At fallDepth zero the player is drawn in this later pass, and only while phase is
                // 0 or stateFlag is 1.
                if ((dx == 0) && (dy == 0) && (game.fallDepth == 0) && ((game.phase == 0) || (game.stateFlag == 1)))
                {
                    g.setClip(game.screenHalfWidth - 13, game.screenHeight - game.baseY - 54, 29, 54);
                    // playerPose selects the pose strip. 0 uses images[0], and 1 uses a 52-wide
                    // frame of images[27] chosen by itemFlag - 2. 2 and 3 use the two 28-wide
                    // frames of images[28], and 4 uses a 41-wide frame of images[29] chosen by
                    // actionTimer.
                    if (game.playerPose == 0)
                    {
                        // On tiles up to 58, the player stands at baseY. On higher values it is
                        // lifted by the same bounceCurve entry as that tile's images[19] object,
                        // so both rise together.
                        if (game.tileGrid[game.gridCols][game.gridRows] < 59)
                        {
                            g.drawImage(game.images[0], game.screenHalfWidth - 13 - game.dirDeltaAlt[game.actionTimer], game.screenHeight - game.baseY, 36);
                        }
                        else
                        {
                            g.drawImage(game.images[0], game.screenHalfWidth - 13 - game.dirDeltaAlt[game.actionTimer], game.screenHeight - game.baseY - game.bounceCurve[(game.tileGrid[game.gridCols][game.gridRows] - 60 >> 1)], 36);
                        }
                    }
                    if (game.playerPose == 1)
                    {
                        g.setClip(game.screenHalfWidth - 25, game.screenHeight - game.baseY - 49, 52, 49);
                        // itemFlag 2 shows the first 52-pixel frame of images[27], and itemFlag 3
                        // shows the second.
                        g.drawImage(game.images[27], game.screenHalfWidth - 25 - 52 * (game.itemFlag - 2), game.screenHeight - game.baseY, 36);
                    }
                    if ((game.playerPose == 2) || (game.playerPose == 3))
                    {
                        g.setClip(game.screenHalfWidth - 14, game.screenHeight - 68 - game.baseY, 28, 68);
                        g.drawImage(game.images[28], game.screenHalfWidth - 14 - (game.playerPose - 2) * 28, game.screenHeight - game.baseY, 36);
                    }
                    if (game.playerPose == 4)
                    {
                        g.setClip(game.screenHalfWidth - 30, game.screenHeight - 46 - game.baseY, 41, 46);
                        g.drawImage(game.images[29], game.screenHalfWidth - 30 - 41 * game.actionTimer, game.screenHeight - game.baseY, 36);
                    }
                    // While hurtTimer runs and stateFlag is 0, images[33] shakes over the player
                    // by -5 to 5 pixels on each axis.
                    if ((game.hurtTimer > 0) && (game.stateFlag == 0))
                    {
                        jitter = game.random.nextInt() % 6;
                        int localA = game.random.nextInt() % 6;
                        g.setClip(game.screenHalfWidth - 11 + jitter, game.screenHeight - game.baseY - 20 - 23 + localA, 23, 23);
                        g.drawImage(game.images[33], game.screenHalfWidth - 11 + jitter, game.screenHeight - game.baseY - 20 - 23 + localA, 20);
                    }
                }
            }
            // With phase above 0 and stateFlag 0, the player cell above is skipped and this draws
            // the player raised 6 pixels per phase. For example, phase 3 lifts it 18 pixels.
            if ((game.phase > 0) && (game.stateFlag == 0))
            {
                g.setClip(game.screenHalfWidth - 15, game.screenHeight - game.baseY - 54 - game.phase * 6, 29, 54);
                g.drawImage(game.images[0], game.screenHalfWidth - 15 - game.dirDeltaAlt[game.actionTimer], game.screenHeight - game.baseY - game.phase * 6, 36);
            }
        }
        // HUD: the clip is reset so images[1] covers the top-left corner, then the health frame is
        // drawn from images[14] in a 45x17 box at the top right.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.drawImage(game.images[1], 0, 0, 20);
        g.setColor(255, 255, 255);
        g.setClip(game.screenWidth - 45, 0, 45, 17);
        g.drawImage(game.images[14], game.screenWidth - 45, 0, 20);
        // The bar is the lower row of images[14], revealed from the left. The clip width is
        // playerHealth + 1, so playerHealth 20 shows 21 pixels and 0 still shows one.
        g.setClip(game.screenWidth - 43, 3, game.playerHealth + 1, 10);
        g.drawImage(game.images[14], game.screenWidth - 45, -14, 20);
        // When hasKey is 1, the icon from images[17] is shown under the health frame, the same
        // image tile 9 uses in the scene.
        if (game.hasKey == 1)
        {
            g.setClip(game.screenWidth - 16, 18, 15, 11);
            g.drawImage(game.images[17], game.screenWidth - 16, 18, 20);
        }
        // The dialog opened when playerSide is above 0 is drawn last, over the scene and HUD.
        // keyPressed sends all keys to it while it is open.
        if (game.playerSide > 0)
        {
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            g.setFont(Font.getFont(0, 0, 8));
            // Text dialogs get a white box with a double dark border. Their lines are 20 pixels
            // apart starting at y 20, and lines that run past the box are not wrapped or cut.
            if ((game.levelTarget != 0) && (game.levelTarget != 4) && (game.levelTarget != 6) && (game.levelTarget != 8) && (game.levelTarget != 15))
            {
                g.setColor(255, 255, 255);
                g.fillRect(5, 15, game.screenWidth - 10, game.screenHeight - 80);
                g.setColor(44, 31, 23);
                g.drawRect(5, 15, game.screenWidth - 10, game.screenHeight - 80);
                g.drawRect(6, 16, game.screenWidth - 12, game.screenHeight - 82);
                // The text grays by two levels for each unit of trapState. For example, trapState
                // 10 gives 192 - 20 = 172.
                g.setColor(192 - (game.trapState << 1), 192 - (game.trapState << 1), 192 - (game.trapState << 1));
                for (int i = 0; i < game.storyLines[game.levelTarget].length; i++)
                {
                    g.drawString(game.storyLines[game.levelTarget][i], 10, 20 + i * 20, 20);
                }
            }
            // Dialog 15 draws a round rectangle that shrinks by 4 pixels per doorState step and
            // shifts on odd steps. For example, doorState 5 gives a 20x20 shape. Its blue channel
            // is on for odd doorState.
            if (game.levelTarget == 15)
            {
                g.setColor(192, 192, (game.doorState % 2) * 192);
                g.fillRoundRect(game.screenHalfWidth - (20 - (game.doorState << 1)) + ((game.doorState % 2) << 1), game.screenHeight - 58 - 40, 40 - (game.doorState << 2), 40 - (game.doorState << 2), 38, 38);
                // dirDeltaAlt entries, read at itemFlag + 5 and itemFlag + 3, set the clip width
                // and the strip shift for this images[27] frame.
                g.setClip(game.screenHalfWidth - 16, game.screenHeight - 49, game.dirDeltaAlt[(game.itemFlag + 5)], 31);
                g.drawImage(game.images[27], game.screenHalfWidth + game.dirDeltaAlt[(game.itemFlag + 3)], game.screenHeight - 18, 36);
            }
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            g.setColor(0, 0, 0);
            // Any open dialog, including levelTarget 0, 4, 6 and 8 that have no box, gets a
            // 45-pixel black bar at the bottom with the label itemNames[12].
            g.fillRect(0, game.screenHeight - 45, game.screenWidth, 45);
            g.setColor(192, 192, 192);
            g.drawString(game.itemNames[12], 3, game.screenHeight - 43, 20);
        }
    }
}
