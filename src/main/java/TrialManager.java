/**
 * Counts app launches against an optional limit and shows dialogs offering a link. The constructor
 * reads a link, a timeout and a launch limit from properties, counts launches in the one-byte
 * record "pc" and picks the first dialog. handleEvent builds three dialogs lazily, shows the one
 * for screenIndex and turns its key results into an exit result, a link or app shutdown. onCommand
 * switches dialogs on commands 2 and 4. Without a link property all of this is off: onCommand
 * returns false, handleEvent returns 2 and getCommandLabel returns null.
 */
public final class TrialManager implements Runnable
{
    // One dialog per screen index.
    private Animation[] screens;
    int screenIndex;
    int pageCount;
    int timeoutMs;
    boolean exitPending;
    private int launchCount;
    private int launchLimit;
    private boolean linkAllowed;
    private String linkUrl;
    boolean hasLink;
    boolean expired;
    Animation current;

    public TrialManager()
    {
        screenIndex = 0;
        linkUrl = Resources.getProperty(10);
        hasLink = linkUrl != null;
        // Only the exact text nolink disables the link key; a missing property leaves this true,
        // but hasLink then gates everything.
        linkAllowed = !"nolink".equals(linkUrl);
        String timeoutText;
        if ((timeoutText = Resources.getProperty(11)) != null)
        {
            // Converts seconds to milliseconds, so "30" gives 30000; non-numeric text throws
            // NumberFormatException out of the constructor.
            timeoutMs = Integer.parseInt(timeoutText) * 1000;
        }
        String limitText;
        if ((limitText = Resources.getProperty(12)) != null)
        {
            launchLimit = Integer.parseInt(limitText);
            // A limit of 0 turns counting off and leaves screen 0 as the start.
            if (launchLimit != 0)
            {
                byte[] bytes;
                if ((bytes = Resources.loadRecord("pc")) != null)
                {
                    launchCount = bytes[0] & 0xFF;
                }
                else
                {
                    bytes = new byte[1];
                }
                // Every start up to the one past the limit counts as a launch and is saved before
                // the limit check; the count then stops there, so its unsigned byte never wraps.
                if (launchCount <= launchLimit)
                {
                    launchCount++;
                }
                bytes[0] = (byte) launchCount;
                Resources.saveRecord("pc", bytes, 1);
                // With a limit of 3, launches one to three start on screen 0; the fourth saves 4
                // and starts on screen 1, as does every later launch.
                if (launchCount > launchLimit)
                {
                    screenIndex = 1;
                }
            }
        }
    }

    public final boolean onCommand(int i)
    {
        if (!hasLink)
        {
            return false;
        }
        if (i == 2)
        {
            Resources.suspend();
            // Command 2 suspends and returns to the start dialog chosen by the launch count;
            // command 4 below moves to dialog 2.
            if (launchCount > launchLimit)
            {
                screenIndex = 1;
            }
            else
            {
                screenIndex = 0;
            }
            return true;
        }
        if (i == 4)
        {
            exitPending = false;
            screenIndex = 2;
            return true;
        }
        return false;
    }

    public final int handleEvent(int i)
    {
        if (!hasLink)
        {
            return 2;
        }
        if (expired)
        {
            return 0;
        }
        int result = 0;
        if (screens == null)
        {
            buildScreens();
        }
        // Keys reach a dialog only once it is shown for the current screenIndex; when the index
        // has changed, this call just shows the new dialog. A handleKey value of 1 or 5 sets
        // exitPending and returns 4, 24 opens the link and expires, and 6 expires.
        if (current != null && current == screens[screenIndex])
        {
            int[] info;
            if ((info = current.handleKey(i)) != null)
            {
                if (info[1] == 1)
                {
                    exitPending = true;
                    result = 4;
                }
                else if (info[1] == 24)
                {
                    GameMidlet.openLink(linkUrl);
                    expired = true;
                }
                else if (info[1] == 5)
                {
                    exitPending = true;
                    result = 4;
                }
                else if (info[1] == 6)
                {
                    expired = true;
                }
            }
        }
        else
        {
            current = screens[screenIndex];
            current.show();
        }
        if (result != 0)
        {
            // Any non-zero result resets to dialog 0, resumes and drops the dialogs, so the next
            // call rebuilds them from the current counts.
            screenIndex = 0;
            Resources.resume();
            current = null;
            screens = null;
        }
        if (expired)
        {
            // Expiry destroys the app and ignores any failure; later calls return 0 through the
            // expired check.
            try
            {
                GameMidlet.instance.destroyApp(false);
            }
            catch (Exception e) {}
        }
        return result;
    }

    public final void run()
    {
    }

    public final void buildScreens()
    {
        String message = Resources.getText(196633);
        String firstLabel;
        if (launchLimit > 0)
        {
            // Remaining launches are the limit minus the count plus one: a limit of 3 with a count
            // of 1 gives 3, and a count of 4 gives 0. The separator is a backslash followed by n,
            // not a newline character.
            message = new StringBuffer().append(message).append("\\n")
                .append(Resources.format(
                    Resources.getText(196634),
                    new String[]
                    {
                        new StringBuffer().append("").append(
                            launchLimit - launchCount + 1)
                            .toString()
                    })).toString();
            if (launchCount > launchLimit)
            {
                firstLabel = Resources.getText(196635);
            }
            else
            {
                firstLabel = Resources.getText(196636);
            }
        }
        else
        {
            firstLabel = Resources.getText(196636);
        }
        String msgBody;
        String lastLabel;
        if (linkAllowed)
        {
            Resources.defineCommand(24, 196637, null, 0);
            msgBody = new StringBuffer().append(firstLabel).append("\\n")
                .append(Resources.getText(196638)).toString();
            lastLabel = Resources.getText(196639);
        }
        else
        {
            lastLabel = Resources.getText(196640);
            msgBody = new StringBuffer().append(firstLabel).append("\\n")
                .append(lastLabel).toString();
        }
        // Dialog 0 gets soft key 1, and dialog 1 gets key 6 plus link key 24 when allowed. Dialog
        // 2 gets 24 when allowed, and its second key is 6 past the limit or 5 before it. These are
        // the values handleEvent matches in handleKey results.
        screens = new Animation[3];
        String title = Resources.getText(196641);
        screens[0] = new Animation();
        screens[0].setup(1, 2, 0);
        screens[0].setTitle(title, null, 1);
        screens[0].setItem(1, 1, message, null, 0);
        Animation first = screens[0];
        int pad = 0;
        int pad2 = 0;
        first.softKeys[0] = 1;
        Animation firstScreen = screens[0];
        int screenWidth = Resources.getWidth();
        int screenHeight = Resources.getHeight();
        int unusedW = screenWidth;
        firstScreen.layout(screenWidth, screenHeight, false);
        screens[1] = new Animation();
        screens[1].setup(1, 2, 0);
        screens[1].setTitle(title, null, 1);
        screens[1].setItem(1, 1, msgBody, null, 0);
        if (linkAllowed)
        {
            screens[1].softKeys[0] = 24;
        }
        screens[1].softKeys[1] = 6;
        Animation second = screens[1];
        int width1 = Resources.getWidth();
        int height1 = Resources.getHeight();
        int unusedW1 = width1;
        second.layout(width1, height1, false);
        screens[2] = new Animation();
        screens[2].setup(1, 2, 0);
        screens[2].setTitle(title, null, 1);
        screens[2].setItem(1, 1, lastLabel, null, 0);
        if (linkAllowed)
        {
            screens[2].softKeys[0] = 24;
        }
        if (launchCount > launchLimit)
        {
            screens[2].softKeys[1] = 6;
        }
        else
        {
            screens[2].softKeys[1] = 5;
        }
        Animation third = screens[2];
        int width2 = Resources.getWidth();
        int height2 = Resources.getHeight();
        int unusedW2 = width2;
        third.layout(width2, height2, false);
    }

    public final String getCommandLabel()
    {
        if (!hasLink)
        {
            return null;
        }
        return Resources.getText(40);
    }
}
