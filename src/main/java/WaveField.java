/**
 * Computes two per-cell fields over the GameMap grid in fixed-point numbers: a travelling sine
 * wave and a decaying ripple. init must run first, once GameMap.columns and rows are set, because
 * it sizes every array. step then advances time by 20 ms, recomputes the wave for every cell, and
 * updates ripple gains for cells that spreadFrom stamped within the last 2000 ms. spreadFrom gives
 * each cell closer than four cells to the origin a starting level, which step turns into a damped
 * oscillation. getWave and getGain convert the results to integers.
 */
public final class WaveField {
    private static int time;
    private static int frequency = 2 * WidgetCore.fixedDivide(25735, WidgetCore.toFixed(4000));
    private static int phaseOffset = WidgetCore.toFixed(0);
    private static int[] spacing = new int[]{20 * WidgetCore.fixedDivide(25735, WidgetCore.toFixed(180)), 30 * WidgetCore.fixedDivide(25735, WidgetCore.toFixed(180))};
    private static int baseTime;
    private static int[][] basePhase;
    private static int[][] waveValues;
    private static int[][] gains;
    private static int lastSpreadTime;
    private static int[][] levels;
    private static int[][] stamps;

    public static void init() {
        time = 0;
        basePhase = new int[GameMap.columns][GameMap.rows];
        waveValues = new int[GameMap.columns][GameMap.rows];
        for (int col = 0; col < GameMap.columns; ++col) {
            for (int row = 0; row < GameMap.rows; ++row) {
                // Phase grows linearly with column and row, with a different step for each, so
                // neighbouring cells are offset and the pattern travels across the grid as time
                // advances.
                basePhase[col][row] = phaseOffset + spacing[0] * col + spacing[1] * row;
            }
        }
        baseTime = time;
        WaveField.computeWaves();
        lastSpreadTime = time;
        gains = new int[GameMap.columns][GameMap.rows];
        for (int col = 0; col < GameMap.columns; ++col) {
            for (int row = 0; row < GameMap.rows; ++row) {
                gains[col][row] = 0;
            }
        }
        levels = new int[GameMap.columns][GameMap.rows];
        stamps = new int[GameMap.columns][GameMap.rows];
        for (int col = 0; col < GameMap.columns; ++col) {
            for (int row = 0; row < GameMap.rows; ++row) {
                // -2000 puts every cell outside step's 2000 ms window, so no ripple runs before
                // the first spreadFrom.
                stamps[col][row] = -2000;
            }
        }
    }

    public static void step() {
        time += 20;
        WaveField.computeWaves();
        // Time since the last spreadFrom, converted from fixed milliseconds to fixed seconds by
        // dividing by 1000.
        int elapsed = WidgetCore.toFixed(time - lastSpreadTime) / 1000;
        for (int col = 0; col < GameMap.columns; ++col) {
            for (int row = 0; row < GameMap.rows; ++row) {
                // Only cells stamped within the last 2000 ms are recomputed; the others keep their
                // last gain.
                if (time - stamps[col][row] >= 2000) continue;
                int level = levels[col][row];
                int range = 131072;
                int value = 0;
                // range, amp and threshold are the same for every cell, so value depends only on
                // the cell's level and the elapsed time; if amp were not above threshold, value
                // would stay 0.
                int amp = WidgetCore.sqrtFixed(WidgetCore.fixedDivide(range, 8192));
                int threshold = WidgetCore.fixedDivide(14745, 16384);
                // damped oscillation: level * (cos + (d/w) * sin) * exp(-d * t)
                if (amp > threshold) {
                    int diff = WidgetCore.sqrtFixed(WidgetCore.fixedMultiply(amp, amp) - WidgetCore.fixedMultiply(threshold, threshold));
                    value = WidgetCore.fixedMultiply(level, WidgetCore.fixedMultiply(WidgetCore.cosFixed(WidgetCore.fixedMultiply(diff, elapsed)) + WidgetCore.fixedMultiply(WidgetCore.sinFixed(WidgetCore.fixedMultiply(diff, elapsed)), WidgetCore.fixedDivide(threshold, diff)), WidgetCore.expFixed(-WidgetCore.fixedMultiply(threshold, elapsed))));
                }
                gains[col][row] = value;
            }
        }
    }

    private static void computeWaves() {
        int age = time - baseTime;
        for (int col = 0; col < GameMap.columns; ++col) {
            for (int row = 0; row < GameMap.rows; ++row) {
                // Each cell follows the same negated sine, shifted by its base phase, with age *
                // frequency advancing it.
                waveValues[col][row] = -1 * WidgetCore.sinFixed(basePhase[col][row] + age * frequency);
            }
        }
    }

    public static final int getWave(int col, int row) {
        // The sign is applied separately, so the magnitude, offset by 4096, is converted as a
        // non-negative value.
        return (waveValues[col][row] < 0 ? -1 : 1) * WidgetCore.fixedToInt(WidgetCore.abs(waveValues[col][row]) + 4096);
    }

    public static final void spreadFrom(int originX, int originY) {
        lastSpreadTime = time;
        int limit = WidgetCore.toFixed(4);
        for (int col = 0; col < GameMap.columns; ++col) {
            for (int row = 0; row < GameMap.rows; ++row) {
                int dx = col - originX;
                int dy = row - originY;
                int dist;
                // Distance is held to at least 4096 so that sin(dist) / dist never divides by zero
                // at the origin; cells at distance four or more get level 0.
                if ((dist = WidgetCore.max(4096, WidgetCore.sqrtFixed(WidgetCore.toFixed(dx * dx + dy * dy)))) < limit) {
                    int base = gains[col][row];
                    // The new level builds on the cell's current gain, so a second spread adds to
                    // a ripple that is still running.
                    levels[col][row] = base + 30 * WidgetCore.fixedDivide(WidgetCore.sinFixed(dist), dist);
                    stamps[col][row] = time;
                    continue;
                }
                levels[col][row] = 0;
            }
        }
    }

    public static final int getGain(int col, int row) {
        return WidgetCore.fixedToInt(gains[col][row]);
    }
}
