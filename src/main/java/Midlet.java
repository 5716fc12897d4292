/*
 * Starts the application by keeping itself in the static instance, which the canvas uses to exit,
 * and showing a new PictureGateCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static Midlet instance;

    public Midlet() {
    }

    public void startApp() {
        this.instance = this;
        Display.getDisplay(this).setCurrent(new PictureGateCanvas());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(false);
        super.notifyDestroyed();
    }
}
