/**
 * Utilities for moving sprite widgets within a screen
 */
public final class SpriteMover
{
    /**
     * Clears the widget state and starts an animation
     *
     * @param dst Widget to animate
     * @param animSet Animation set
     * @param animIndex Animation within the set
     */
    public static void start(final Object[] dst, final int animSet, final int animIndex)
    {
        WidgetCore.clearState( dst );
        WidgetCore.setTarget(dst, animSet, 0, animIndex);
    }

    /**
     * Moves a widget towards a position, using the walking animation
     * that fits the main direction of the movement
     *
     * @param dst Widget to move
     * @param animSet Animation set
     * @param x Target x position
     * @param y Target y position
     * @param time Duration of the movement
     * @param frameOffset Offset added to the direction animation index
     */
    public static void moveTo(final Object[] dst, final int animSet, final int x, final int y, final int time,
        final int frameOffset)
    {
        int sx = ( x - WidgetCore.getPixelX( dst ) );
        int sy = ( y - WidgetCore.getPixelY( dst ) );
        // Already at the target: the widget is only made visible and no movement is started
        if( sx == 0 && sy == 0 )
        {
            WidgetCore.setVisibleFlag(dst, true);
            return;
        }

        // The larger axis decides the direction, and ties go horizontal. Order: 0 left, 1 right, 2
        // up, 3 down, shifted by 1 + frameOffset. E.g. dx -5, dy 3, offset 0 gives 1.
        int animIndex = 0;
        if( WidgetCore.abs( sx ) >= WidgetCore.abs( sy ) )
        {
            animIndex = ( sx < 0 ) ? 0 : 1;
        }
        else
        {
            animIndex = ( sy < 0 ) ? 2 : 3;
        }
        animIndex += ( 1 + frameOffset );

        // Switch animation when the direction changed
        if( WidgetCore.isMoving(dst) )
        {
            // The current animation is swapped only when the direction changed, so a steady walk
            // keeps its frame timing
            if( WidgetCore.getCurrentItem(dst)[0] != animIndex )
            {
                WidgetCore.popItem(dst);
                WidgetCore.setTarget(dst, animSet, 0, animIndex);
            }
        }
        else
        {
            WidgetCore.setTarget(dst, animSet, 0, animIndex);
        }

        WidgetCore.setTargetPosition(dst, animSet, x, y, time);
    }

    /**
     * Advances the widget and drops its animation once it stopped moving
     *
     * @param dst Widget to advance
     * @param wait Time to advance by
     */
    public static void setFrame(final Object[] dst, final int wait)
    {
        // Sampled before animate so the pop happens once, on the tick the movement ends
        boolean moving = WidgetCore.isMoving(dst);

        WidgetCore.animate(dst, wait);
        if( moving && !WidgetCore.isMoving(dst) )
        {
            WidgetCore.popItem(dst);
        }
    }

}
