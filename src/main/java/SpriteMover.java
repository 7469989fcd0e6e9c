/**
 * Utilities for moving sprite widgets within a screen
 */
public final class SpriteMover
{
    /**
     * Clears the widget state and starts an animation
     *
     * @param dst Widget to animate
     * @param time Current time, when the animation starts
     * @param animIndex Animation within the set
     */
    public static void start(final Object[] dst, final int time, final int animIndex)
    {
        WidgetCore.clearAnimations( dst );
        WidgetCore.pushAnimation(dst, time, 0, animIndex);
    }

    /**
     * Moves a widget towards a position, using the walking animation
     * that fits the main direction of the movement
     *
     * @param dst Widget to move
     * @param time Current time, when the animation starts
     * @param x Target x position
     * @param y Target y position
     * @param speed Speed of the movement
     * @param frameOffset Offset added to the direction animation index
     */
    public static void moveTo(final Object[] dst, final int time, final int x, final int y, final int speed,
        final int frameOffset)
    {
        int dx = ( x - WidgetCore.getPixelX( dst ) );
        int dy = ( y - WidgetCore.getPixelY( dst ) );
        // Already at the target: the widget is only made visible and no movement is started
        if( dx == 0 && dy == 0 )
        {
            WidgetCore.setVisibleFlag(dst, true);
            return;
        }

        // The larger axis decides the direction, and ties go horizontal. Order: 0 left, 1 right, 2
        // up, 3 down, shifted by 1 + frameOffset. E.g. dx -5, dy 3, offset 0 gives 1.
        int animIndex = 0;
        if( WidgetCore.abs( dx ) >= WidgetCore.abs( dy ) )
        {
            animIndex = ( dx < 0 ) ? 0 : 1;
        }
        else
        {
            animIndex = ( dy < 0 ) ? 2 : 3;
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
                WidgetCore.pushAnimation(dst, time, 0, animIndex);
            }
        }
        else
        {
            WidgetCore.pushAnimation(dst, time, 0, animIndex);
        }

        WidgetCore.setTargetPosition(dst, time, x, y, speed);
    }

    /**
     * Advances the widget and drops its animation once it stopped moving
     *
     * @param dst Widget to advance
     * @param time Current time
     */
    public static void advance(final Object[] dst, final int time)
    {
        // Sampled before animate so the pop happens once, on the tick the movement ends
        boolean moving = WidgetCore.isMoving(dst);

        WidgetCore.animate(dst, time);
        if( moving && !WidgetCore.isMoving(dst) )
        {
            WidgetCore.popItem(dst);
        }
    }

}
