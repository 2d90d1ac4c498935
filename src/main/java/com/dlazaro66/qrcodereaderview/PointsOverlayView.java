/*
 * Draws a filled yellow dot over each point passed in, as a layer on top of other views. setPoints
 * stores the array and invalidates the view, and draw then paints every point after the view's own
 * content.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {

    /**
     * One paint is shared by every circle and set up once in init, so draw creates no paint per
     * frame.
     */
    private Paint paint;
    PointF[] points;

    public PointsOverlayView(Context context) {
        super(context);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPoints(PointF[] points) {
        this.points = points;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // A null array, which is the state before setPoints is first called, draws nothing.
        if(points != null) {
            for (PointF pf : points) {
                canvas.drawCircle(pf.x, pf.y, 10f, paint);
            }
        }
    }

}
