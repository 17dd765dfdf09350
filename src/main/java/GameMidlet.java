/*
 * Links the MIDlet lifecycle to the game screen: the first startApp builds the GameScreen,
 * initialises AppCore, shows the screen and starts its thread, and later calls resume it. pauseApp
 * pauses the screen and destroyApp closes it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	

	private GameMidlet midlet = null;

	private GameScreen canvas = null;

	public static GameMidlet instance = null;

	private boolean firstStart = true;

	public GameMidlet() {
		midlet = this;
		instance = this;
	}

	public void startApp() {

        if (this.firstStart) {
            this.firstStart = false;
            
            this.canvas = new GameScreen(this.midlet);
            
            AppCore.init(this.midlet);
            Display.getDisplay(this).setCurrent(this.canvas);
           
            this.canvas.startThread();
            
        } else {
            this.canvas.resumeGame();
        }
    }


	public void destroyApp(boolean unconditional) {
	    if (this.canvas != null) {
            this.canvas.close();
        }
        this.canvas = null;

	}

	/**
	 * This assumes startApp has already run, because canvas is null before that call and after
	 * destroyApp.
	 */
	public final void pauseApp() {
		canvas.pauseGame();
	}


	public final void exit() {
		midlet.notifyDestroyed();
		midlet = null;

	}
}
