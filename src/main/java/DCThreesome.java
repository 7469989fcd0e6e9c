import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet: builds GameScreen, the fonts and the menu flow on the first frame and hands the
 * frames, paints and keys to the flow.
 */
public class DCThreesome extends GameMidlet {
    private GameScreen screen;
    private AnimatedTiles flow;

    public void render(Graphics graphics) {
        if (flow != null) {
            flow.paint(graphics);
        }
    }

    public void tick(int delta) {
        flow.update(delta);
    }

    public void onEvent(int kind, int code) {
        if (flow != null) {
            // kind is the phase from the canvas: 0 press, 1 release, 2 repeat, 3 soft-key command
            // with code as the command id.
            flow.onKey(code, kind);
        }
    }

    public void onStateChange(int state) {
        switch (state) {
            case 2:
                // Everything is built on state 2. The other cases use screen and flow, so they
                // come after it.
                screen = new GameScreen(this);
                // Font 0 plain, 1 banners and labels, 2 scores, 3 text lines; white with a black
                // shadow.
                try {
                    ScreenGraphics.setFonts(new BitmapFont[] {
                        new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xFFFFFF, 0),
                        new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0),
                        new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFFFFFF, 0),
                        new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0)});
                } catch (IOException ignored) {
                }
                // The fonts are set before the flow is made, so the flow sees them from its first
                // frame.
                flow = new AnimatedTiles(0x360000, screen);
                break;

            case 1:
                // In play the next frame opens the pause menu; elsewhere it restarts the music.
                screen.setResumePending();
                break;

            case 5:
                // Flow command 30 leads to the trial dialog for the end of the play time.
                flow.applyCommand(30);
                break;
        }
    }

    /**
     * One high-score section per game, its title first.
     */
    public String[][] loadStrings() {
        // Each section is a one-element array holding its title text.
        return new String[][] {{Resources.getText(0x30022)}, {Resources.getText(0x30023)}, {Resources.getText(0x30024)}};
    }

    public String getString(int score) {
        // Scores show as plain decimal numbers.
        return String.valueOf(score);
    }

    /**
     * Switches to the language of that index of the list; -1 (none chosen yet) keeps the current one.
     */
    void setLanguage(int index) {
        if (index >= 0) {
            // The index is into getLanguages(); element 1 of an entry is its code.
            Resources.applyLanguage(Resources.getLanguages()[index][1]);
        }
    }
}
