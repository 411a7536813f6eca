// A small working replacement for the CircleProgressView library, which no registry serves: a ring
// filled in proportion to its value (out of 100, the percentage the callers pass) with the value
// as text in the middle.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View. None of the library's own XML attributes are read, so
     * colours, widths and the 100 maximum are fixed here.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Sets the shown value, kept within 0..100, and redraws. */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(MAX_VALUE, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        trackPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        canvas.drawArc(bounds, -90, 360 * value / MAX_VALUE, false, barPaint);
        textPaint.setTextSize(size / 4);
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(Math.round(value) + "%", cx, baseline, textPaint);
    }
}
