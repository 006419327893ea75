/*
 * Composites up to four images in onDraw. The ImageView's own drawable is masked inside an
 * offscreen layer, then a recoloured layer and a top layer are drawn over it, all stretched to the
 * view's size.
 */
package com.learn.draw.sub.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A subject cover: the image cut to the mask's shape, then the colour layer tinted with the
 * subject's colour, then the top layer. Without the layer bitmaps it is a plain ImageView.
 */
public class CoverImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private final PorterDuffXfermode maskMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private Bitmap top;
    private Bitmap mask;
    private Bitmap colorLayer;
    private int color;

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A non-null mask switches on the layered drawing, which then draws colorLayer and top as
     * well.
     */
    public void setResBitmap(Bitmap top, Bitmap mask, Bitmap colorLayer) {
        this.top = top;
        this.mask = mask;
        this.colorLayer = colorLayer;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mask == null) {
            super.onDraw(canvas);
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        // The offscreen layer limits DST_IN to the image alone; drawn straight to the canvas, it
        // would also cut whatever lies beneath the view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        paint.setXfermode(maskMode);
        // DST_IN keeps the image only where the mask is opaque, scaled by the mask's alpha.
        canvas.drawBitmap(mask, null, bounds, paint);
        paint.setXfermode(null);
        canvas.restoreToCount(layer);
        // SRC_IN replaces every colour-layer pixel with color while keeping that pixel's alpha.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(colorLayer, null, bounds, paint);
        paint.setColorFilter(null);
        canvas.drawBitmap(top, null, bounds, paint);
    }
}
