import javax.microedition.midlet.MIDlet;

//define class
public final class Myth extends MIDlet {
    //reference to the running application, used by the game screen
    public static Myth instance;
    //the one game screen
    private GameCanvas canvas;

public Myth() {
    instance = this;
}

protected void startApp() {
    //the game screen shows itself and starts its thread; a resume keeps it
    if (canvas == null) canvas = new GameCanvas();
}

protected void pauseApp() {}

protected void destroyApp(boolean unconditional) {
    notifyDestroyed();
}
}
