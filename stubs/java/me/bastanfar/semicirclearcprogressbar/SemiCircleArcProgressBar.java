/*
 * Stand-in for the SemiCircleArcProgressBar view library, which no registry serves: a View that
 * draws a grey semicircle and, over it, an arc of setPercent's share in setProgressBarColor's
 * colour.
 */
package me.bastanfar.semicirclearcprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SemiCircleArcProgressBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progress = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int percent;

    public SemiCircleArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 12 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[] {track, progress}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        track.setColor(Color.LTGRAY);
        progress.setColor(Color.GREEN);
    }

    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setProgressBarColor(int color) {
        progress.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = track.getStrokeWidth() / 2;
        float radius = Math.min(getWidth() / 2f, getHeight()) - inset;
        float cx = getWidth() / 2f;
        oval.set(cx - radius, inset, cx + radius, inset + 2 * radius);
        canvas.drawArc(oval, 180, 180, false, track);
        canvas.drawArc(oval, 180, 180 * percent / 100f, false, progress);
    }
}
