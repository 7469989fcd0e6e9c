import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu flow through its own record (0x360000), built as DCThreesome builds it.
 */
public class FlowTest {
    private static DCThreesome midlet;

    @BeforeClass
    public static void device() {
        TestDevice.start();
        midlet = new DCThreesome();
    }

    /** A fresh start; language: the saved language index, or -1 for none saved. */
    private static AnimatedTiles start(int language) {
        // The settings record holds {language, 3, 0}. Null leaves no record saved.
        Resources.saveRecord("settings", language < 0 ? null : new byte[] {(byte) language, 3, 0}, 0);
        return new AnimatedTiles(0x360000, new GameScreen(midlet));
    }

    /** Runs frames of 100 ms until the flow has entered the state, and one frame in it. */
    private static void reach(AnimatedTiles flow, int state) {
        // Waits until the state is current, nothing is loading and no next state is pending. 200
        // frames of 100 ms cap the wait.
        for (int i = 0; i < 200 && (flow.currentState != state || flow.loading || flow.nextState >= 0); i++) {
            flow.update(100);
        }
        flow.update(100);
        assertEquals(state, flow.currentState);
    }

    private static void key(AnimatedTiles flow, int key, int phase) {
        flow.onKey(key, phase);
        flow.update(100);
    }

    @Test
    public void firstStartAsksTheLanguage() {
        AnimatedTiles flow = start(-1);
        reach(flow, 16); // splash
        reach(flow, 8); // condition 29: no language saved
        key(flow, '8', 0);
        key(flow, '5', 0); // command 18
        reach(flow, 17); // title
        reach(flow, 0); // main menu
        // The main menu sits at the bottom of the stack.
        assertEquals(0, flow.stackDepth);
    }

    @Test
    public void commandsGoForwardAndBackComesBack() {
        AnimatedTiles flow = start(0);
        reach(flow, 0); // condition 29 false: title, then the main menu
        key(flow, '8', 0);
        key(flow, '5', 0); // command 20: high scores, built while the loading bar runs
        // This frame starts the loading bar, which the next assertion expects to be running.
        flow.update(100);
        assertTrue(flow.loading);
        reach(flow, 18);
        key(flow, 5, 3); // the list's back: the state answers -3
        reach(flow, 0);
        key(flow, '8', 0);
        key(flow, '8', 0); // options
        key(flow, '5', 0); // command 4
        reach(flow, 4);
        key(flow, '8', 0); // language
        key(flow, '5', 0); // command 9
        reach(flow, 9);
        // Options and the language list are both on the stack.
        assertEquals(2, flow.stackDepth);
        key(flow, 5, 3); // back
        reach(flow, 4);
        key(flow, '8', 0);
        key(flow, '5', 0); // the language list again
        reach(flow, 9);
        key(flow, '5', 0); // command 14 goes to options, on top of the stack: it pops
        reach(flow, 4);
        key(flow, 5, 3);
        reach(flow, 0);
        assertEquals(0, flow.stackDepth);
        key(flow, 6, 3); // exit: condition 34 false, command 2
        flow.update(100);
        assertTrue(midlet.destroyed);
    }

    /** The end of the trial's play time (command 30) may come before the first state is entered. */
    @Test
    public void aCommandBeforeTheFirstStateIsTaken() {
        AnimatedTiles flow = start(0);
        flow.applyCommand(30);
        reach(flow, 0); // the trial is not over here: the main menu, without the splash
    }

    /** Options > Language: command 14 switches to any language but the one in use, each way. */
    @Test
    public void theLanguageListSwitchesEachWay() {
        AnimatedTiles flow = start(0);
        reach(flow, 0);
        String english = Resources.getText(0x3001D);
        choose(flow, 3); // options
        // The test starts in language 0, so language 1 goes first. Each pass switches away from
        // the language in use.
        for (int language = 1; language >= 0; --language) {
            reach(flow, 4);
            choose(flow, 3); // the language list
            reach(flow, 9);
            choose(flow, language); // command 14
            reach(flow, 4);
            // The text read in language 0 at the start comes back only when language 0 is chosen.
            assertEquals(language == 0, english.equals(Resources.getText(0x3001D)));
        }
    }

    /** Moves the form's focus down to that item and selects it. */
    private static void choose(AnimatedTiles flow, int item) {
        // At most nine presses, so a missing item ends the loop instead of spinning.
        for (int i = 0; i < 9 && flow.currentForm.selectedIndex != item; i++) {
            key(flow, '8', 0);
        }
        key(flow, '5', 0);
    }
}
