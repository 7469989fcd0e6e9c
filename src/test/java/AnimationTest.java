import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The form widget through the code that builds and drives it: GameScreen's form building,
 * the trial dialogs and the more-games panels.
 */
public class AnimationTest {
    private static GameScreen screen;

    @BeforeClass
    public static void device() {
        TestDevice.start();
        screen = new GameScreen(new DCThreesome());
    }

    /**
     * Presses the key (phase 0), then runs one 40 ms frame. Returns the form's answer, or null
     * when there is none.
     */
    private static int[] press(Animation form, int key) {
        form.onKey(key, 0);
        return form.handleKey(40);
    }

    /** An options form as the flow builds it: items 0 and 2 are refused for form 4. */
    private static Animation optionsForm() {
        Animation form = new Animation();
        screen.appendItems(4, form, 0, 5, 0);
        screen.addOption(4, form, 0, 0, "Refused", null, null, 1);
        screen.addSlider(4, form, 1, "Volume", null, null, 6, 60, 12);
        screen.addOption(4, form, 2, 0, "Refused", null, null, 1);
        screen.addChoice(4, form, 3, "Sound", null, null, new String[] {"Off", "On"}, null, null, -1);
        screen.addOption(4, form, 4, 0, "Back", null, null, 3);
        screen.layoutForm(form);
        // Soft key 1 answers command 5, which softKeysAnswerTheirCommand reads back as {0, 5}.
        form.softKeys[1] = 5;
        form.show();
        return form;
    }

    @Test
    public void keysMoveSelectAndChangeValues() {
        Animation form = optionsForm();
        // Item 0 is refused, so focus starts on the slider, item 1. Later moves skip item 2 the
        // same way.
        assertEquals(1, form.selectedIndex);
        // With no key pending, a frame answers null.
        assertNull(form.handleKey(40));
        assertNull(press(form, '8'));
        assertEquals(3, form.selectedIndex);
        press(form, '8');
        assertEquals(4, form.selectedIndex);
        press(form, '8'); // wraps past the empty item 0
        assertEquals(1, form.selectedIndex);
        // Up from the first item wraps to the last one, item 4.
        press(form, '2');
        assertEquals(4, form.selectedIndex);
        form.onKey('2', 2); // a repeat moves, a release does not
        form.onKey('2', 1);
        assertEquals(3, form.selectedIndex);
        press(form, '8');

        // Focus is on Back (item 4). Fire answers kind 1 with its command 3.
        assertArrayEquals(new int[] {1, 3}, press(form, '5'));
        assertNull(form.handleKey(40));
        form.onKey('5', 2); // holding fire activates once
        assertNull(form.handleKey(40));

        press(form, '2');
        // Changing the choice answers kind 1 with the choice's command, -1.
        assertArrayEquals(new int[] {1, -1}, press(form, '6'));
        press(form, '6'); // a choice stops at its last value
        assertEquals(1, form.optionValues[3]);
        press(form, '2');
        press(form, '4'); // and a slider at 0
        assertEquals(0, form.optionValues[1]);
        // Two steps right from 0 leave the slider at 2, which command 12 turns into volume 2.
        press(form, '6');
        assertArrayEquals(new int[] {1, 12}, press(form, '6'));
        // command 12 applies the slider of slot 1 as the volume
        screen.onFormShown(0, 4, form);
        screen.handleCommand(12);
        assertEquals(2, Resources.getVolume());

        // The paint is only checked to run through without throwing.
        Image image = Image.createImage(Resources.getWidth(), Resources.getHeight());
        form.paint(image.getGraphics());
    }

    @Test
    public void softKeysAnswerTheirCommand() {
        Animation form = optionsForm();
        form.onKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, form.handleKey(40));
        form.onKey(0, 3); // OK activates the focused item
        assertArrayEquals(new int[] {1, 12}, form.handleKey(40));
        form.onKey(7, 3); // not one of its soft keys
        assertNull(form.handleKey(40));
        form.onKey(5, 3);
        form.show(); // show drops a pending key
        assertNull(form.handleKey(40));
    }

    @Test
    public void trialIntroContinues() {
        TrialManager trial = new TrialManager();
        trial.hasLink = true;
        assertEquals(0, trial.handleEvent(0)); // shows the intro
        trial.current.onKey('5', 0); // static text: nothing to activate
        // The answer stays 0, so the intro is still showing.
        assertEquals(0, trial.handleEvent(40));
        trial.current.onKey(1, 3);
        // Soft key 1 leaves the intro with answer 4.
        assertEquals(4, trial.handleEvent(40));
    }

    @Test
    public void textBreaksAtBackslashNAndWraps() {
        Animation form = new Animation();
        screen.appendItems(1, form, 1, 2, 0);
        screen.addOption(1, form, 0, 1, "one\\ntwo", null, null, -1);
        screen.addOption(1, form, 1, 1, "a few words that do not fit on one line of the popup", null, null, -1);
        // Popup layout (mode 4) at width 100. itemRects holds four ints per item, so [3] is item
        // 0's height and [6] and [7] are item 1's width and height.
        GameScreen.setLayoutMode(form, 4);
        form.layout(100, 300, false);
        assertEquals(2 * form.lineHeight + 8, form.itemRects[3]);
        assertTrue(form.itemRects[7] >= 3 * form.lineHeight + 8);
        assertTrue(form.itemRects[6] <= form.columnWidth);
        // a popup shrinks to its widest line plus margins and border
        screen.layoutForm(form);
        assertEquals(Math.max(form.itemRects[2], form.itemRects[6]), form.columnWidth);
    }

    @Test
    public void linkPanelsOpenAndGoBack() {
        int[] none = new int[1];
        MenuScreen.buildMenu(none, none, none, none, new String[] {"nolink"}, 34, 5);
        assertEquals(-1, screen.handleKey(19, 40)); // shows the link's panel
        screen.handleInput(34, 19, 3);
        assertEquals(-1, screen.handleKey(19, 40)); // "nolink" opens nothing: the no-link panel
        assertEquals(-2, MenuScreen.selectedIndex);
        screen.handleKey(19, 40);
        screen.handleInput(5, 19, 3);
        screen.handleKey(19, 40); // back to the link's panel
        assertEquals(0, MenuScreen.selectedIndex);
        screen.handleKey(19, 40);
        screen.handleInput(5, 19, 3);
        assertEquals(-3, screen.handleKey(19, 40)); // back closes the screen
    }
}
