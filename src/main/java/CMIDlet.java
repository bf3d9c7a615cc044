/*
 * Drives the MIDlet lifecycle around one GameScreen: the constructor creates it and links it back,
 * startApp shows it and, on first start only, initializes the game and runs it on its own thread,
 * and destroyApp frees its images before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    static long counter = 12345678L;
    static GameScreen gameScreen;
    static CMIDlet instance;

    public CMIDlet() {
        instance = this;

        gameScreen = new GameScreen();
        gameScreen.midlet = this;
    }

    public final void startApp() {
        gameScreen.display = Display.getDisplay(this);
        Display.getDisplay(this).setCurrent(gameScreen);
        // A resume after pauseApp finds the game already running and goes on with it.
        if (GameScreen.state != GameScreen.S_UNDEFINED)
            return;

        // Initialization finishes before the thread starts its loop.
        gameScreen.initGame();
        new Thread(gameScreen).start();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        gameScreen.resetImages();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
