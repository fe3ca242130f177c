import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: asks whether to play with sound, then hands over to the game canvas.
 */
final class SplashScreen extends Canvas
{
    private DungeonStorm game;
    private DungeonCanvas gameCanvas;

    SplashScreen(DungeonStorm m, DungeonCanvas canvas)
    {
        game = m;
        gameCanvas = canvas;
        setFullScreenMode(true);
    }

    public final void paint(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(game.currentImage, game.screenWidth / 2, game.screenHeight / 2, 3);
    }

    /**
     * The left soft key plays with sound, the right one without; any other key does nothing.
     */
    public final void keyPressed(int action)
    {
        if ((action != game.leftSoftKey) && (action != game.rightSoftKey))
        {
            return;
        }
        game.soundEnabled = (action == game.leftSoftKey);
        game.loaded = true;
        Display.getDisplay(game).setCurrent(gameCanvas);
        game.startGame();
    }
}
