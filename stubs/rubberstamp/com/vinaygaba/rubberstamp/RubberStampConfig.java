/*
 * Stand-in for the RubberStamp library, which no registry serves: written from this app's
 * calls, with only the members that CardFragment uses. What to stamp on which bitmap, and how.
 */
package com.vinaygaba.rubberstamp;

import android.graphics.Bitmap;

public class RubberStampConfig {
    final Bitmap base;
    final int alpha;
    final float rotation;
    final String text;
    final int textColor;
    final int textBackgroundColor;
    final float shadowRadius;
    final float shadowDx;
    final float shadowDy;
    final int shadowColor;
    final int textSize;

    private RubberStampConfig(RubberStampConfigBuilder builder) {
        base = builder.base;
        alpha = builder.alpha;
        rotation = builder.rotation;
        text = builder.text;
        textColor = builder.textColor;
        textBackgroundColor = builder.textBackgroundColor;
        shadowRadius = builder.shadowRadius;
        shadowDx = builder.shadowDx;
        shadowDy = builder.shadowDy;
        shadowColor = builder.shadowColor;
        textSize = builder.textSize;
    }

    public static class RubberStampConfigBuilder {
        private Bitmap base;
        private int alpha = 255;
        private float rotation;
        private String text = "";
        private int textColor;
        private int textBackgroundColor;
        private float shadowRadius;
        private float shadowDx;
        private float shadowDy;
        private int shadowColor;
        private int textSize = 40;

        public RubberStampConfigBuilder base(Bitmap base) {
            this.base = base;
            return this;
        }

        /** 0 (invisible) to 255 (opaque) */
        public RubberStampConfigBuilder alpha(int alpha) {
            this.alpha = alpha;
            return this;
        }

        /** degrees, clockwise */
        public RubberStampConfigBuilder rotation(float rotation) {
            this.rotation = rotation;
            return this;
        }

        /** TILE, the only position, is how RubberStamp.addStamp always draws */
        public RubberStampConfigBuilder rubberStampPosition(RubberStampPosition position) {
            return this;
        }

        public RubberStampConfigBuilder rubberStamp(String text) {
            this.text = text;
            return this;
        }

        public RubberStampConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public RubberStampConfigBuilder textBackgroundColor(int color) {
            this.textBackgroundColor = color;
            return this;
        }

        public RubberStampConfigBuilder textShadow(float radius, float dx, float dy, int color) {
            this.shadowRadius = radius;
            this.shadowDx = dx;
            this.shadowDy = dy;
            this.shadowColor = color;
            return this;
        }

        /** pixels */
        public RubberStampConfigBuilder textSize(int size) {
            this.textSize = size;
            return this;
        }

        public RubberStampConfig build() {
            return new RubberStampConfig(this);
        }
    }
}
