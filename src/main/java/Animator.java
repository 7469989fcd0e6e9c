/**
 * Runs frame-based image animations whose whole state lives in an eleven-slot int array that the
 * caller keeps for each animation. create reads an animation's four table values and init fills
 * the slots. step is called with the current time to advance the frame or handle the end, play
 * draws the current frame and seek jumps to a frame. The slots hold the index, frame, next step
 * time, end time, end mode, direction (+1 or -1), step length, total time, frame count and first
 * image id.
 */
public final class Animator
{
    // Four values per animation: total time, frame count, end mode, first image id.
    static int[] data;

    public static int[] create(int start, int delay, int index)
    {
        int[] state = new int[11];
        init(
            state,
            start,
            index,
            data[0 + (index << 2)],
            data[2 + (index << 2)],
            data[1 + (index << 2)],
            data[3 + (index << 2)],
            delay);
        return state;
    }

    public static int getFirstImage(int index)
    {
        return data[3 + (index << 2)];
    }

    public static void init(int[] state, int start, int index, int total, int endMode, int frames, int firstImage, int delay)
    {
        // Integer division: a total of 1000 over 4 frames gives 250, and a frame count of zero
        // throws ArithmeticException.
        int step = total / frames;
        state[0] = index;
        state[1] = 1;
        if (delay == 0)
        {
            state[2] = 0;
            state[3] = start + step;
            state[4] = start + total;
        }
        else
        {
            // A non-zero delay starts at frame -1 so nothing draws until the first step, which
            // lands at start plus delay.
            state[2] = -1;
            state[3] = start + delay;
            state[4] = start + total + delay;
        }
        state[7] = step;
        state[8] = total;
        state[5] = endMode;
        state[6] = 1;
        state[9] = frames;
        state[10] = firstImage;
    }

    public static boolean step(int time, int[] state)
    {
        boolean finished = false;
        if (time < state[4])
        {
            if (time >= state[3])
            {
                // Moves at most one frame per call, clamped to 0..frames-1; from the delayed start
                // frame of -1 this gives frame 0.
                state[2] = WidgetCore.max(0, WidgetCore.min(state[9] - 1, state[2] + state[6]));
                state[3] += state[7];
            }
        }
        else if (state[5] != 0)
        {
            switch (state[5])
            {
                case 1:
                    state[2] = 0;
                    state[3] = time + state[7];
                    state[4] = time + state[8];
                    break;
                case 3:
                    // Ping-pong reverses the direction and moves one frame at once, so the end
                    // frame isn't shown twice and the run is one step shorter; one-frame
                    // animations never finish here.
                    if (state[9] > 1)
                    {
                        state[6] = -state[6];
                        state[2] += state[6];
                        state[3] = time + state[7];
                        state[4] = time + state[8] - state[7];
                    }
                    break;
            }
        }
        else
        {
            finished = true;
        }
        return finished;
    }

    public static void play(int[] state, int x, int y)
    {
        int image;
        if (state[2] >= 0 && state[2] < state[9] && (image = state[10] + state[2]) != 0)
        {
            ScreenGraphics.drawImage(image, x, y);
        }
    }

    public static void seek(int[] state, int start, int frame)
    {
        state[2] = frame;
        state[3] = start + state[7];
        state[4] = start + (state[6] > 0 ? state[9] - frame : frame + 1) * state[7];
    }
}
