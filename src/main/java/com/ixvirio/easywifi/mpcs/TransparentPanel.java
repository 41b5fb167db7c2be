/*
 * A LinearLayout that paints a translucent gray rounded rectangle with a thin white outline behind
 * its children. Both constructors call setPaint, so the paints exist before any draw.
 */
package com.ixvirio.easywifi.mpcs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout {

    private Paint innerPaint, borderPaint;

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaint();
    }

    public TransparentPanel(Context context) {
        super(context);
        setPaint();
    }

    private void setPaint() {
        innerPaint = new Paint();
        // Alpha 225 of 255 leaves the gray slightly see-through.
        innerPaint.setARGB(225, 75, 75, 75); //gray

        borderPaint = new Paint();
        borderPaint.setARGB(255, 255, 255, 255);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        RectF drawRect = new RectF();
        drawRect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());

        // The fill is drawn before the outline so the stroke stays on top. Both use corner radius
        // 5 over the measured bounds.
        canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
        canvas.drawRoundRect(drawRect, 5, 5, borderPaint);

        // Children are drawn last so they appear above the panel background.
        super.dispatchDraw(canvas);
    }
}
