/*
 * Text button that shows firmware update progress as text and, in mode 1, paints a fill under that
 * text that follows its rounded ends. progressW, the filled width, is progress percent of the view
 * width. The ends are taken as half circles of radius height/2 centred at 1/9 and 8/9 of the
 * width. onDraw picks one of three phases: below 1/9 it fills a circular segment of the left end,
 * between 1/9 and 8/9 it fills the whole left half circle plus a rectangle up to progressW, and
 * from 8/9 up to the full width it swaps the background and fills the right end past progressW in
 * the dark colour.
 */
package com.zenverex.dfu.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import com.zenverex.dfu.R;

public class UpProgressView extends AppCompatTextView {
    public int progress = 0;
    private int mode = 1;
    private Paint paint = new Paint();
    private Paint darkPaint;


    public UpProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.colorblue));
        darkPaint = new Paint();
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(getResources().getColor(R.color.colordarkblue));
    }

    public UpProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.colorblue));
        darkPaint = new Paint();
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(getResources().getColor(R.color.colordarkblue));
    }

    public UpProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.colorblue));
        darkPaint = new Paint();
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(getResources().getColor(R.color.colordarkblue));
    }

    /**
     * Expects 0 to 100; invalidate makes onDraw use the new width and the label shows the same
     * number.
     */
    public void setProgress(int pro) {
        progress = pro;
        invalidate();
        setText("升级固件中..." + progress + "%");
    }

    /**
     * Any value other than 1 skips the painted fill, leaving only the text and background.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mode == 1) {
            RectF leftrectf;
            RectF rightrectf;
            int viewHeight = this.getHeight();
            int viewWidth = this.getWidth();
            // 1/9 of the width is the centre of the left end; leftrectf is 2/9 wide, so its centre
            // sits there too.
            float startLocationW = 1.0f * viewWidth * 1.0f / 9;
            float endLocationW = 1.0f * viewWidth * 8 / 9;
            float progressW = progress * 1.0f * viewWidth / 100;
            float radius = viewHeight * 1.0f / 2;
            leftrectf = new RectF(0, 0, viewWidth * 2 / 9, viewHeight);
            rightrectf = new RectF(viewWidth * 7f / 9, 0, viewWidth, viewHeight);
            if (progressW < startLocationW) {
                paint.setColor(getResources().getColor(R.color.colorblue));
                // Fills the arc-and-chord segment of the left end to the left of x = progressW.
                // Example: width 900, height 200 gives start 100 and radius 100; at progress 5,
                // progressW is 45, acos(0.55) is about 56.6°, so the arc starts at 123.4° and
                // sweeps 113.3°.
                canvas.drawArc(leftrectf, (float) (180 - Math.acos((startLocationW - progressW) / radius) * 180f / Math.PI), (float) (Math.acos((startLocationW - progressW) / radius) * 180f * 2 / Math.PI), false, paint);
                Log.i("dushu", Math.acos((startLocationW - progressW) / radius) * 180f / Math.PI + "");
            } else if (progressW >= startLocationW && progressW < endLocationW) {
                paint.setColor(getResources().getColor(R.color.colorblue));
                // Angles 90 to 270 cover the whole left half circle; the rectangle then extends
                // the fill from its centre to progressW.
                canvas.drawArc(leftrectf, 90, 180, false, paint);
                canvas.drawRect(startLocationW, 0, progressW, viewHeight, paint);
            } else if (progressW >= endLocationW && progressW < viewWidth) {
                setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                // Fills the right-end segment beyond the chord at progressW: with progressW 50
                // past the centre and radius 100, acos(0.5) is 60°, so the arc runs from -60° to
                // +60°.
                canvas.drawArc(rightrectf, (float) (-Math.acos((progressW - endLocationW) / radius) * 180f / Math.PI), (float) (Math.acos((progressW - endLocationW) / radius) * 180 * 2f / Math.PI), false, darkPaint);

            } else if (progress == 100) {//do nothing
            }
        }

        // Drawn after the fill so the progress text appears on top of it.
        super.onDraw(canvas);


    }


}
