/*
 * Runs the MIDlet lifecycle: the first start shows a splash screen, and createGame later builds
 * the GameScreen, makes it current and drives it on its own thread. The static instance and
 * display fields publish this MIDlet. quit runs the GameBase exit hook before destroying the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mi extends MIDlet
{
    public GameScreen canvas;
    public static Mi instance;
    public static Display display;
    public Thread gameThread;
    public static int startCount = 0;

    public void startApp() {
        // startCount is static, so only the first startApp shows the splash; later starts, such as
        // after a pause, call resumeGame instead.
        if(startCount==0)
        {
        	SplashCanvas splash = new SplashCanvas(this);
        	splash.startThread();
        	startCount++;            
        } else {
            resumeGame();
        }
    }

    public void pauseApp() {
        // canvas is set only by createGame: a pause during the splash has no game to pause.
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        canvas = null;
        notifyDestroyed();
    }

    public final void quit() {

        // Run the exit hook before shutting down
        if (GameBase.exitData != null) {
            GameBase.onExit( GameBase.exitArg );
        }
        destroyApp( true );
    }



    public void createGame() {
        instance = this;

        display = Display.getDisplay(this);

        canvas = new GameScreen();
		gameThread = new Thread(canvas);
		// The canvas becomes current before its thread starts, so its run loop begins while it is
		// already on screen.
		display.setCurrent(canvas);
        gameThread.start();
    }

    public void resumeGame() {
    }

    public void initialize() {
		createGame();
    }

    public void onResume() {

		resumeGame();
    }

}
