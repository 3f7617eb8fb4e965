/*
 * Stand-in for the RubberStamp library, which no registry serves: written from this app's
 * calls, with only the members that CardFragment uses. Draws a text stamp over a bitmap.
 */
package com.vinaygaba.rubberstamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class RubberStamp {

    public RubberStamp(Context context) {
        // the stamp needs nothing from the context: fonts and colours come from the config
    }

    /**
     * A copy of the config's base bitmap with its text drawn over it, tiled over the whole
     * bitmap and turned by the config's rotation, in its colours, size, alpha and shadow.
     */
    public Bitmap addStamp(RubberStampConfig config) {
        Bitmap result = config.base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(config.textSize);
        textPaint.setColor(config.textColor);
        textPaint.setAlpha(config.alpha);
        textPaint.setShadowLayer(config.shadowRadius, config.shadowDx, config.shadowDy, config.shadowColor);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(config.textBackgroundColor);
        backgroundPaint.setAlpha(config.alpha);

        Rect bounds = new Rect();
        textPaint.getTextBounds(config.text, 0, config.text.length(), bounds);
        int tileWidth = Math.max(bounds.width(), 1) + config.textSize;
        int tileHeight = Math.max(bounds.height(), 1) + config.textSize;

        // rotate about the centre and cover the bitmap's diagonal so that no corner stays bare
        int width = result.getWidth();
        int height = result.getHeight();
        int reach = (int) Math.hypot(width, height);
        canvas.rotate(config.rotation, width / 2f, height / 2f);
        for (int y = height / 2 - reach; y < height / 2 + reach; y += tileHeight) {
            for (int x = width / 2 - reach; x < width / 2 + reach; x += tileWidth) {
                canvas.drawRect(x + bounds.left, y + bounds.top, x + bounds.right, y + bounds.bottom, backgroundPaint);
                canvas.drawText(config.text, x, y, textPaint);
            }
        }
        return result;
    }
}
