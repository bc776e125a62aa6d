/*
 * Draws a white ring over the button's normal content, sweeping clockwise from the top in
 * proportion to progress. setProgress stores the value, and invalidate makes onDraw run again with
 * it.
 */
package com.ixtatia.mmp.cn.lightapp.v2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a ring around it whose arc follows the progress, 0 to 100.
 */
public class CircleProgressButton extends Button {
    private static final float RING_WIDTH = 6f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int progress = 0;

    public CircleProgressButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(RING_WIDTH);
        ringPaint.setColor(Color.WHITE);
    }

    public void setProgress(final int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting the bounds by half of the 6-pixel width
        // keeps the whole ring inside the view.
        float inset = RING_WIDTH / 2;
        ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at -90 degrees, which is twelve o'clock, and sweeps 360 * progress / 100
        // degrees; progress 25 gives 90 degrees, a quarter ring. The value is not clamped.
        canvas.drawArc(ringBounds, -90, 360f * progress / 100, false, ringPaint);
    }
}
