/*
 * Paints a coloured block with a cover bitmap and a line of text in a bottom strip one toolbar
 * high. setBitmap may arrive later and triggers a redraw.
 */
package com.learn.draw.sub.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The collapsed subject header: the subject's colour, its cover as a square at the right of the
 * toolbar strip, and its description beside it.
 */
public class CoverDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint background = new Paint();
    private final Rect coverRect = new Rect();
    private final String desc;
    private final int toolbarHeight;
    private Bitmap bitmap;

    public CoverDrawable(int color, String desc, int toolbarHeight) {
        background.setColor(color);
        this.desc = desc;
        this.toolbarHeight = toolbarHeight;
        paint.setColor(Color.WHITE);
        // The text is a third of the toolbar height, for example 56 px for a 168 px toolbar.
        paint.setTextSize(toolbarHeight / 3f);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, background);
        // Example: with bounds of 1080 by 600 and a 168 px toolbar, the strip spans 432 to 600,
        // the cover spans 912 to 1080 across, and the text baseline sits at 532.8, starting 168 px
        // in.
        int stripTop = b.bottom - toolbarHeight;
        if (bitmap != null) {
            coverRect.set(b.right - toolbarHeight, stripTop, b.right, b.bottom);
            // The bitmap is scaled to the square whatever its own shape.
            canvas.drawBitmap(bitmap, null, coverRect, paint);
        }
        if (desc != null) {
            canvas.drawText(desc, b.left + toolbarHeight, stripTop + toolbarHeight * 0.6f, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        background.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter reaches the cover and the text only; the background keeps its colour.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
