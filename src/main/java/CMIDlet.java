/*
 * Runs the MIDlet lifecycle: construction publishes the instance, fetches the view and loader
 * singletons and starts the loader on its own thread. startApp shows the view full screen, and
 * destroyApp closes game data and the record store before notifying the platform. The volatile
 * appState lets other threads read the current lifecycle phase.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class CMIDlet extends MIDlet {
	public static volatile int appState;
    public static GameView canvas;
    public static Loader worker;
    public static CMIDlet instance;
  

    public CMIDlet() {
        appState = APP_NONE;
        instance = this;
        canvas = GameView.getInstance();
        worker = Loader.getInstance();
        new Thread(worker).start();

    }

    public void startApp() {
        appState = APP_STARTED;
        Display.getDisplay(this).setCurrent(canvas);

        canvas.setFullScreenMode(true);
    }

    public void pauseApp() {
        appState = APP_PAUSED;
    }

    public void destroyApp(boolean forced) {
        appState = APP_DESTROYED;

        GameData.closeAll();
        
        try {
            RecordStoreManager.store.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        notifyDestroyed();
    }

    public static final int APP_NONE = -1;
    public static final int APP_STARTED = 0;
    public static final int APP_PAUSED = 1;
    public static final int APP_DESTROYED = 2;
    
 

}
