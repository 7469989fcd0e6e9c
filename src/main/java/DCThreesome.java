import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet (skeleton).
 */
public class DCThreesome extends GameMidlet {
    public void render(Graphics graphics) {}
    public void tick(int delta) {}
    public void onEvent(int kind, int code) {}
    public void onStateChange(int state) {}
    public String[][] loadStrings() { return new String[0][]; }
    public String getString(int id) { return ""; }
    void setEntry(int index) {}
}
