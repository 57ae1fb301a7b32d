/*
 * MIDlet entry point that creates the game canvas, shows it when the app starts, and exposes a
 * static instance so quit can end the application from anywhere.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    /*
     * 游戏的主画布对象
     */
    private GameCanvas canvas;

    /**
     * 游戏的主程序对象
     */
    public static GameMidlet instance;

    /**
     * 显示对象
     */
    private static Display display;

    public GameMidlet() {
        super() ;
        // instance is set first so that the static quit method works once the constructor has run.
        instance = this;
        this.canvas = new GameCanvas();
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        display.setCurrent(this.canvas);
    }

    protected void pauseApp() {

    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * 退出程序。
     */
    public static void quit() {
        instance.destroyApp(true);
    }
}
